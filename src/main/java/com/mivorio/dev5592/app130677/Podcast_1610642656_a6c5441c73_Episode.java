/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and download, cancel, delete and share actions. onStart binds a playback service and
 * an audio cache service and registers three local broadcast receivers; onStop undoes all of it,
 * and between the two the receivers feed service events into the same UI helpers that the user
 * actions use. The shared state is playlist plus trackIndex: getCurrentFileUrl derives the shown
 * episode's URI from them, and every receiver branch that carries a URI compares it with that
 * value before touching the screen. showTrack refreshes every view for one index, while
 * updateMenuItems, onPrepareOptionsMenu and onCreateContextMenu each work out from the current
 * cache and player state which actions appear.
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

import java.util.Date;

/**
 * The two service bindings and three receivers exist only between onStart and onStop. trackIndex
 * survives recreation through the "Track" bundle key, and playlist is fetched again from the
 * playlist manager whenever it is null at onStart.
 */
public class Podcast_1610642656_a6c5441c73_Episode extends MivorioActivity {
	/**
	 * Reacts to cache service broadcasts. Apart from LOADED, every branch first requires a
	 * non-empty URI extra equal to getCurrentFileUrl, so events about other episodes are dropped.
	 * Because getCurrentFileUrl returns an empty string when nothing is shown, no event can match
	 * then either.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				// LOADED carries a cache file name rather than a URI. Only the two files that
				// cacheConnection asks the cache service to use trigger a menu refresh.
				if ((fromPath != null) && ((fromPath.equals("audio_cache.dat")) || (fromPath.equals("Podcast_1610642656_a6c5441c73_cache.dat")))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusState(CacheItem.CacheState.DOWNLOADED);
						// The finished download is also written back to the cache state. When the
						// service is on this very track, its current position is stored along with
						// the state, so a later resume starts where playback is. -1 marks another
						// track and leaves the stored progress untouched.
						if ((audioCacheService != null) && (playlist != null)) {
							int position;
							if (isCurrentPlaying()) {
								position = audioService.getPosition();
							} else {
								position = -1;
							}
							if (position != -1) {
								audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deletion notice replaces the status line for 4500 ms. The delayed
						// task then recomputes the status from whichever source is live at that
						// moment, preferring the player's PLAYING or PAUSED over the cache's
						// recorded state.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The runnable reads audioService and audioCacheService when it runs,
							// not when it is posted, because onStop may have set either one to
							// null during the delay.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												updateStatusState(audioCacheService.getState(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											updateStatusState(audioCacheService.getState(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}

						// The toast appears at once, independent of the delayed status restore
						// above.
						Toast.makeText(Podcast_1610642656_a6c5441c73_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							// A non-empty error text is formatted into the error_message string;
							// without one, the generic ERROR description is shown instead.
							setStatusMessage(context.getString(com.mivorio.dev5592.app130677.R.string.error_message, message));
						} else {
							updateStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names its URI in the FILE extra rather than in FROM_URI.
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFileUrl())) {
						String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
						if (statusString != null) {
							// valueOf needs the exact constant name; any other string throws
							// IllegalArgumentException out of onReceive.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
							updateStatusState(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback service broadcasts. Play-state changes drive the play and pause buttons,
	 * the blink and the status; position ticks move the seek bar and save progress; track changes
	 * move the screen along with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// State changes count only for player type value 2, the one this activity assigns
				// to the service, and only with a playlist and a current item. A missing
				// PLAYER_TYPE extra reads as 0 and falls to the reset branch below.
				if ((playerType == 2) && (playlist != null) && (currentItem != null)) {
					// The service's item must also be the track on screen. While the user views
					// another episode of the same playlist, the controls take the idle look
					// instead of the other track's state.
					if ((playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
						// valueOf throws IllegalArgumentException for an unknown name and
						// NullPointerException when the STATE extra is missing.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
						setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
						if (state == AudioService.PlaybackState.Playing) {
							updateSeekBar();
							startBlink();
							// resolveCacheState lets a recorded cache state such as DOWNLOADED or
							// STREAMING show instead of the plain PLAYING fallback.
							updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
						} else if (state == AudioService.PlaybackState.Paused) {
							stopBlink();
							updateStatusState(CacheItem.CacheState.PAUSED);
						} else if (state == AudioService.PlaybackState.Stopped) {
							// On stop the seek bar returns to zero and the time text blinks, the
							// same idle look used when the event concerns another track.
							resetSeekBar();
							startBlink();
							updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
						} else if (state == AudioService.PlaybackState.Preparing) {
							startBlink();
							// Buffering is announced only for remote items that the cache has not
							// downloaded; local files and cached copies start without it.
							if (playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null) {
									if (item.isRemote()) {
										if ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))) {
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
						// The 'go to current track' item is re-evaluated only once playback really
						// runs.
						if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
							updateGotoItem();
						}
					} else {
						resetSeekBar();
						setPlayPauseVisibility(false);
						startBlink();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					startBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen shows no now-playing text
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				// Position ticks for other files are ignored. For this file the seek bar and time
				// text follow the service, and the position is saved in the cache so
				// restoreSeekProgress can put it back later.
				if (isCurrentFile(file)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPos);
					}
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra reads as -1. The screen follows the service to its new track
				// only when the service plays this activity's playlist, so an unrelated playlist
				// never changes what is shown.
				int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
				// Player errors are not filtered by file: any error while the service is bound
				// sets the ERROR status.
				if (audioService != null) {
					updateStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Attached to the pause button and, while playing, to the buttons container through
	 * setPlayPauseVisibility.
	 */
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays the shown track with sourceType, the default play mode read from preferences in
	 * onStart, then records a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playWithSource(sourceType);

			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610642656_a6c5441c73");
		}
	}

	/**
	 * Reacts to raw download events for the shown URI. It updates the status text and the download
	 * progress bar, and hides the bar once the transfer is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

						// A total of 0 means the size is unknown, so only the byte count so far is
						// shown and the progress bar is left as it is. With a known total, both
						// counts pass through TimeFormatter.toProgressUnits before they reach the
						// int-based ProgressBar.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Menu visibility is re-checked on every tick; updateMenuItems invalidates
						// the menu only when some item actually changes.
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							setStatusMessage(context.getString(com.mivorio.dev5592.app130677.R.string.error_message, message));
						} else {
							updateStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Item ids for the long-press context menu built in onCreateContextMenu and handled in
	 * onContextItemSelected; the toolbar options menu uses resource ids instead.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static and never changed here. When false, onCreateContextMenu and onPrepareOptionsMenu
	 * leave out the download entries.
	 */
	private static boolean allowDownload = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Stays -1 until onCreate looks up this screen's index; showTrack uses it to name the screen
	 * in analytics.
	 */
	int pageId = -1;

	private View buttonsView;

	/**
	 * Index of the shown item in playlist, -1 when nothing is shown. showTrack sets it, only for
	 * indexes that yield an item, and so does the saved-state restore in onCreate.
	 * getCurrentFileUrl and most checks derive the shown episode from it.
	 */
	private int trackIndex = -1;

	/**
	 * connecting and cacheConnecting mark that bindService was issued; serviceBound and cacheBound
	 * mark that the connection arrived. onStart binds only when both flags of a pair are false,
	 * and onStop unbinds when either is true and then clears all of them.
	 */
	private boolean connecting;
	private boolean cacheConnecting;
	private boolean serviceBound;
	private boolean cacheBound;

	/**
	 * The views below are found lazily and cached. onStop clears statusText and seekBar so they
	 * are looked up again after the next start.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * onStart replaces this with the default play mode from the podcast preferences; STREAM
	 * applies until then.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Always true here, so onCreateOptionsMenu keeps the share item and pins it to the toolbar.
	 */
	private boolean showShareItem = true;

	/**
	 * Toolbar background colour from the last swatch, also painted behind the controls and the
	 * header.
	 */
	private int toolbarColor;

	// color applied to the player controls and texts
	private int tintColor = -536870913;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
	 * visibility helper checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * The playlist that the shown episode belongs to. It comes from the playlist manager, or it is
	 * replaced by the service's own instance when both describe the same playlist, so the current
	 * index and state are shared.
	 */
	private Playlist playlist;

	/**
	 * Next visibility the blinker applies to the current-time text; it is flipped on every tick.
	 */
	private boolean titleVisible;

	/**
	 * Created on the thread that builds the activity; it only posts the delayed status restore
	 * after a deletion.
	 */
	private final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, the activity and the service settle on one playlist. If the activity's playlist
	 * matches the service's, the service instance is adopted. If they differ, ours replaces the
	 * service's only when the service is not preparing, playing or paused, so playback elsewhere
	 * continues. An empty service takes ours. An activity without a playlist adopts the service's
	 * only when it belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			// A binder that yields no service leaves serviceBound false and changes nothing else.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menu is rebuilt so onPrepareOptionsMenu can evaluate the go-to item against
				// the now-known service playlist.
				supportInvalidateOptionsMenu();
				// When the service is paused on this very item, the idle blink stops so the paused
				// time stays steady.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adoption needs a non-empty service playlist of player type 2 whose
				// activityClassName equals this class name or whose ownerName occurs inside it.
				// The screen then jumps to the service's current track.
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					String myName = Podcast_1610642656_a6c5441c73_Episode.this.getClass().getName();
					if ((myName.equals(servicePlaylist.activityClassName)) || (myName.contains(servicePlaylist.ownerName))) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and the podcast-specific
	 * file is loaded. Then, when a playlist exists, the shown item's cached status is displayed
	 * and its saved position restored.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast_1610642656_a6c5441c73_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						boolean playing = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
								playing = true;
							}
						}
						// When the service is on this track its live position wins, so the saved
						// cache position is applied only to tracks the service is not playing.
						if (!playing) {
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; startBlink and
	 * stopBlink switch the timer on and off.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. The seek bar and time text move only while the service is
	 * on this track. The task re-posts itself only while playing, so a pause or stop ends the loop
	 * until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
					boolean current = (samePlaylist) && (audioService.currentTrackIndex == trackIndex);
					if (current) {
						int seekPos = audioService.getPosition();
						// A position of 0 or below shows 0:00.
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up on first use and keeps it; returns null when the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or the cache is unbound. With the cache reporting
	 * DOWNLOADED and a PLAYING fallback, DOWNLOADED is shown; with NONE, PLAYING is shown.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(url) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : fallback;
	}

	/**
	 * -1 asks for the foreground colour of the toolbar theme attribute; if that attribute does not
	 * resolve, tintColor keeps its current value. Any other colour is used as given. The result
	 * tints the play and pause icons, where SRC_IN keeps only the icon shape, and the time,
	 * status, track and date texts.
	 */
	private void applyToolbarColor(int wantedColor) {
		if (wantedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				wantedColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				tintColor = wantedColor;
			}
		} else {
			tintColor = wantedColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * startService keeps the player running after this activity unbinds in onStop. If the service
	 * is already bound, no new connection callback will come, so the seek bar is refreshed
	 * directly instead.
	 */
	private void startAndBind(Intent service) {
		startService(service);
		if (!serviceBound) {
			connecting = true;
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an id already in the menu so the same entry never appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty; every other state shows its own description.
	 */
	private void updateStatusState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDescription(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown track and needs a valid trackIndex. Local files and assets
	 * play directly. Remote items that are not live streams need the cache service: a downloaded
	 * copy plays, STREAM mode streams, and any other mode starts a download with the flag true
	 * instead of playing at once. Every play request carries the seek bar position as SEEK_TO and
	 * stores it in the cache.
	 */
	private void playWithSource(PlayerType playerType) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
				// The service gets this playlist and is made active before the PLAY intent, so the
				// TRACK_INDEX extra refers to the playlist it now holds.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if ((!item.isLocalFile()) && (!item.isAsset())) {
					if ((!item.isLiveStream()) && (item.isRemote())) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(item.uri)) {
								Intent play = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								// The seek bar position in milliseconds becomes the start point.
								// It is also saved, so the cache keeps the same resume position.
								int seekPos = getSeekPosition();
								play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
								audioCacheService.setProgress(item.uri, seekPos);
								// The status reads STREAMING only if the service is already
								// streaming this file; otherwise it reads PLAYING.
								updateStatusState((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBind(play);
								return;
							}
							if (playerType == PlayerType.STREAM) {
								Intent play = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
								audioCacheService.setProgress(item.uri, seekPos);
								// In stream mode the status reads PLAYING only if the service
								// already plays this file from a local copy; otherwise it reads
								// STREAMING.
								updateStatusState((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBind(play);
								return;
							}
							// Download mode acts only when the item is not already queued,
							// downloading, downloaded or playing; otherwise the method returns
							// without doing anything.
							if (isDownloadable(item.uri)) {
								String url = item.uri;
								if ((url != null) && (url.length() > 0)) {
									// The download needs external storage; without it, a toast
									// explains why nothing happened.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// A false result from download means the cache service did
										// not start the transfer, which a toast reports.
										if (!audioCacheService.download(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote items cannot be handled without the cache service, so the
							// user is told the cache is unavailable.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent play = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPos);
					}
					updateStatusState(CacheItem.CacheState.PLAYING);
					startAndBind(play);
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause and points the buttons container at the matching action,
	 * so a tap on the container pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without the cache service, or when the URI is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other state, for example PAUSED or NONE, allows a download.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(url);
		if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING)) {
			return false;
		}
		return true;
	}

	/**
	 * Fills the screen for the playlist item at index. An index with no item changes nothing, not
	 * even trackIndex. trackIndex is set first because the helpers called at the end read the
	 * shown URI from it.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;

				String title = item.title;
				String description = item.description;
				// An absent date becomes an empty string, so the length checks below hide the date
				// line.
				String dateText = ((item.date != null) && (item.date.length() > 0) ? item.date : "");
                String artistText = item.artist;
				if (dateText.length() > 0) {
					// A parsable date becomes a relative span such as "3 days ago", at minute
					// resolution and with abbreviated months; an unparsable one is shown as raw
					// text.
					Date date = DateParser.parse(dateText);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null) {
					title_text.setText(title);
				}

				TextView track_text = (TextView) findViewById(R.id.track_text);
				String trackText;
				// Shown as a one-based position out of the playlist size; index 2 in a list of 10
				// gives the numbers 3 and 10.
				if ((this.trackIndex != -1) && (playlist != null)) {
					trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (track_text != null) {
						track_text.setText(trackText);
						track_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_text != null) {
						track_text.setVisibility(View.GONE);
					}
				}

				TextView date_text = (TextView) findViewById(R.id.date_text);
				if (dateText.length() > 0) {
					if (date_text != null) {
						date_text.setText(dateText);
						date_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (date_text != null) {
						date_text.setVisibility(View.GONE);
					}
				}

				TextView description_text = (TextView) findViewById(R.id.description_text);
				if (description_text != null) {
					// A missing description is replaced by the no_description text, so the field
					// is never left blank.
					description_text.setText(description != null ? description : getString(R.string.no_description));
				}

                TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
                View artist_line = findViewById(R.id.artist_line);
                TextView artist_text = (TextView) findViewById(R.id.artist_text);
                // The artist heading, separator line and text are shown or hidden together,
                // depending on whether the item has a non-empty artist.
                if (artistText != null && artistText.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(artistText);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }

				updateStatus(item.uri);

				// The download bar left over from a previous track is hidden unless this one is
				// downloading.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The item duration is in seconds while the seek bar works in milliseconds, so
				// 1800 seconds gives a maximum of 1,800,000. A duration of 0 leaves the previous
				// total and maximum in place.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Reset first, then restore: a saved position above zero replaces the zero;
				// otherwise the bar stays at the start.
				resetSeekBar();
				restoreSeekProgress(item.uri);

				updateGotoItem();
				updateMenuItems();
				// Runs last so that a track the service is actually playing overrides the restored
				// position and the idle look.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, pageId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whichever track it is on and whether or
	 * not it plays.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(url);
		if (state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the playlist's own current index with the shown track; it does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Like isDownloading but also counts QUEUED; false without the cache service.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(url);
		if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the service holds this playlist and is on the shown track; actual playback is not
	 * required.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Null or empty input never matches, so this also returns false when no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileUrl())));
	}

	/**
	 * NONE stands in while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getState(url);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

			if (playing) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				Intent pause = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pause);
			}
		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Writes arbitrary text into the status line, looking the view up once if needed.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * URI of the shown item, or an empty string with no playlist or no item at trackIndex; callers
	 * compare incoming broadcast URIs with it.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatus(String url) {
		if (audioCacheService != null) {
			updateStatusState(audioCacheService.getState(url));
		}
	}

	/**
	 * The bar is visible only while value is below total: 40 of 100 shows it, 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int value, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(value);
			downloadProgress.setVisibility((value < total) ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only positive saved positions move the bar; 0 leaves it where it is.
	 */
	private void restoreSeekProgress(String url) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(url);
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
		}
	}

	/**
	 * The go-to item is needed when the service plays this playlist but on a track other than the
	 * shown one. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean needVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());

			if (visible != needVisible) {
				gotoTrackItem.setVisible(needVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Brings the download, cancel and delete options in line with the cache state, collecting any
	 * change and invalidating the menu once at the end. Without the cache service or a playlist,
	 * all three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items with no downloaded copy.
			boolean isDownloadable = (audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isDownloaded(filename));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean needVisible = isDownloadable && isDownloadable(filename);

				if (isVisible != needVisible) {
					downloadItem.setVisible(needVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is offered here only while the state is DOWNLOADING.
				boolean needVisible = isDownloadable && isDownloading(filename);

				if (isVisible != needVisible) {
					cancelDownloadItem.setVisible(needVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete appears whenever a downloaded copy exists.
				boolean needVisible = audioCacheService.isDownloaded(getCurrentFileUrl());

				if (isVisible != needVisible) {
					deleteItem.setVisible(needVisible);
					invalidate = true;
				}
			}
		} else {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

    /**
     * Brings the controls in line with the service for the shown track. If the service is not on
     * this track, the play button shows and the blink stops. Otherwise the same per-state handling
     * as the STATE_CHANGED broadcast runs, except that a stopped track also gets its saved
     * position back.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean ourTrack = isCurrentPlaying();
            setPlayPauseVisibility(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                updateStatusState(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                restoreSeekProgress(getCurrentFileUrl());
                startBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Unlike updateSeekBar, this keeps an already cached seek bar reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, renewing the reference that onStop cleared. While the
	 * service is prepared on this track, the maximum, position and total time come from it, and
	 * the once-a-second poll starts if it plays. Otherwise the saved cache position is shown.
	 * Nothing happens while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean current = (samePlaylist) && (audioService.currentTrackIndex == trackIndex);
			if ((audioService.isPrepared()) && (current)) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Without the cache or a shown item, the bar simply goes to zero and the time text
				// is left as it was.
				if ((audioCacheService != null) && (item != null)) {
					int seekPos = audioCacheService.getProgress(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on every call. A user drag seeks the player only when it is
			// on this track, but the position is always saved, so a later play starts from it
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ((fromUser) && (audioService != null)) {
						boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean current = (samePlaylist) && (audioService.currentTrackIndex == trackIndex);
						if (current) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause shows only when the service is playing this very track.
			setPlayPauseVisibility(audioService.isPlaying() && (current));
		}
	}

	/**
	 * Stops the current-time blink; called on pause, when the service leaves this track, and in
	 * onDestroy.
	 */
	private void stopBlink() {
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
	}

	/**
	 * Needs the current-time view to have been found already. The text is forced visible so the
	 * blinking starts from a shown state.
	 */
	private void startBlink() {
		if ((titleBlinker != null) && (currentTimeText != null)) {
			titleBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These hooks give the base activity its analytics labels, window colour handling,
	 * detail-screen flag and toolbar use.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1610642656_a6c5441c73_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of possible parent screens, read from the activity_000_classes array.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared static checker, passing the string "material".
	 */
	protected boolean isParentReachable() {
		return Podcast_1610642656_a6c5441c73_Episode.parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish runs before the base back handling, so the screen closes whatever the base class
	 * does.
	 */
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu ids. The download and delete entries fall back to sending an
	 * intent to the cache service when it is not bound, so they still work before the connection
	 * callback arrives.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PLAY: {
				playWithSource(sourceType);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610642656_a6c5441c73");
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this pending intent distinct from earlier
						// ones, since PendingIntents that differ only in their extras are
						// otherwise treated as the same.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast_1610642656_a6c5441c73.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
						} else {
							Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
							download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(download);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610642656_a6c5441c73");
					}
				}
				return true;
			}
			case MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(download);
				}
				return true;
			}
			case MENU_STREAM: {
				playWithSource(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1610642656_a6c5441c73");
				return true;
			}
			case MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case MENU_PAUSE: {
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case MENU_STOP: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Rewind seeks the player to 0 and clears the saved progress of the playlist's current
			// item, which may differ from the shown one. The visible bar is zeroed only when the
			// service is on the shown track.
			case MENU_REWIND: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					Intent delete = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(delete);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and wires their listeners. Showing a track is left to onStart, which
	 * fetches the playlist and reuses any restored trackIndex.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1610642656_a6c5441c73_activity_title);

		// The episode controls layout is inflated into the music_controls stub; if inflation
		// yields nothing, the stub is hidden.
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated view keeps the id given in its own layout instead of taking a new one.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up only while still -1, so an existing value is kept.
		if (pageId == -1) {
			pageId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73");
		}

		if (savedInstanceState != null) {
			// A bundle without the key yields 0, not -1.
			int tempTrackIndex = savedInstanceState.getInt("Track");
			trackIndex = tempTrackIndex;
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		// With a playlist but no restored track, the launch intent's TRACK_INDEX chooses the
		// episode.
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1610642656_a6c5441c73_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes the controls take the toolbar theme's colour until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Built fresh on each long press from the current cache and player state; every entry needs
	 * both the cache service and a playlist, or only the header appears. A remote item without a
	 * downloaded copy gets download, cancel and stream entries as its state allows; other items
	 * get play. Pause, stop, rewind and delete are added as the player and cache allow.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ((audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isDownloaded(getCurrentFileUrl()))) {
				if ((allowDownload) && (isDownloadable(getCurrentFileUrl()))) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState = audioCacheService.getState(getCurrentFileUrl());
				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING) && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING) && (streamState != CacheItem.CacheState.PAUSED)) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentPlaying() && (audioService.isPlaying())) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With no service, isCurrentPlaying is false, so the condition holds by
					// short-circuit and audioService is never dereferenced; play is always offered
					// in this branch.
					if ((!isCurrentPlaying()) || (!audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentPlaying() || (!audioService.isPlaying())) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaying() && (audioService.isPlaying())) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only once the bar has moved past zero.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if ((audioCacheService.isDownloaded(getCurrentFileUrl()))) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
	 * change.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with its icon; when sharing is switched off, it
		// is removed from the menu.
		if (showShareItem) {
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

		return (super.onCreateOptionsMenu(menuInflater, menu, true));
	}

	/**
	 * Reloads the content banner once the base class signals a delayed ad load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink timer before the activity goes away.
	 */
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * A relaunch with a new intent replaces the stored intent, switches to the manager's current
	 * playlist when there is one, and shows the requested track. A missing TRACK_INDEX keeps the
	 * current screen.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist availablePlaylist = Podcast_1610642656_a6c5441c73_PlaylistManager.getCurrentPlaylist();
			if (availablePlaylist != null) {
				playlist = availablePlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Handles toolbar items. Stop, rewind, download, cancel and delete mirror the context menu
	 * actions. Preferences and share break out and return true at the end, while unknown ids go to
	 * the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				break;
			}
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					startService(download);
				}
				return true;
			}
			// Jumps to the playlist's current track; a toast explains when there is none or no
			// playlist at all.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && (isCurrentPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					Intent delete = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
					startService(delete);
				}
				return true;
			}
			// The text starts as the screen title and becomes the item's title plus its URI when
			// an item is shown. Artist, album and a parsed date go into parentheses, separated by
			// commas: title T with artist A, album B and a date gives "T (A, B, formatted date)".
			// An unparsable date is dropped; with no other details, that leaves "T ()".
			case R.id.share: {
				String shareText = "";
				shareText = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						if ((hasArtist) || (hasAlbum) || (hasDate)) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}

						shareText = title + " " + audioItem.uri;
					} else {
						// With a playlist but no item at trackIndex, the share text is empty and
						// the screen title is dropped too.
						shareText = "";
					}
				}

				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility whenever the menu is prepared. Go-to shows when the service holds this
	 * playlist and its current index is set and differs from the shown track. The download entries
	 * also require allowDownload, and here cancel counts QUEUED as well as DOWNLOADING.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isCurrentPlaylistTrack = (playlistPlaying) && (currentIndex != -1) && (currentIndex != trackIndex);
				gotoTrackItem.setVisible(isCurrentPlaylistTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if ((allowDownload) && (audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isDownloaded(filename));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the shown index under "Track" for onCreate to restore.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * Resolves the playlist and track, then connects. The audio service is bound without being
	 * started, the cache service is both started and bound without foreground priority, and all
	 * three receivers are registered. bindService is asynchronous, so the connection callbacks
	 * refresh the seek bar again once they arrive.
	 */
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1610642656_a6c5441c73_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			// A remembered trackIndex wins over the intent, so a recreated screen keeps the
			// episode the user moved to.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		sourceType = PodcastPreferences.getDefaultPlayMode(this);
		if ((!serviceBound) && (!connecting)) {
			connecting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if ((!cacheBound) && (!cacheConnecting)) {
			cacheConnecting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_NOT_FOREGROUND | BIND_AUTO_CREATE);
		} else if ((cacheBound) && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheFileIfNotMarked("Podcast_1610642656_a6c5441c73_cache.dat");
		}

		// Receivers are created only when absent. onStop unregisters them and sets them to null,
		// so each start registers each one once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Reverses onStart. The cache is asked to save before its reference is dropped, both services
	 * are unbound even if binding was only pending, and the receivers are removed so no broadcast
	 * reaches a stopped screen.
	 */
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (serviceBound || connecting) {
			unbindService(audioConnection);
			serviceBound = false;
			connecting = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so that the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A backColor of -1 keeps the current backgrounds; any other value paints the controls and the
	 * header. The foreground colour then goes to applyToolbarColor, where -1 again means the theme
	 * colour.
	 */
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(foreColor);
	}

	/**
	 * Supplies the layout that the base activity installs for this screen.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
