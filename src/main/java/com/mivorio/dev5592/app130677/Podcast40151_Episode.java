/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stop,
 * download, cancel or delete it. Playback goes through a bound audio service and cached files
 * through a bound cache service. Both services are bound in onStart and released in onStop. Three
 * local broadcast receivers, registered over the same span, feed playback state, position,
 * download progress and cache changes back into the views, and each broadcast is matched against
 * the URI of the shown track. The playlist, trackIndex and the two service references are the
 * shared state most methods read, and many checks ask whether the service holds this playlist and
 * whether it sits on the shown track.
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

public class Podcast40151_Episode extends MivorioActivity {
	/**
	 * serviceConnected becomes true only once the binder yields a live service.
	 * serviceBindRequested is set as soon as bindService is called. Together they keep onStart
	 * from binding twice while a connection is pending, and let onStop unbind even before
	 * onServiceConnected has run.
	 */
	private boolean serviceConnected;
	private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Same pair of flags for the cache service; onStop clears both together with the reference.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped on every blinker tick, so successive ticks alternate between showing and hiding the
	 * current time.
	 */
	private boolean blinkVisible;
	private SeekBar seekBar;
	private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Colour used to tint the play and pause images and to colour the time, status, track and date
     * labels; applyAccentColor replaces it.
     */
    private int accentColor;
    private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	/**
	 * Episodes this screen browses. When the audio service already holds an equal playlist,
	 * onServiceConnected swaps in the service's own instance, so the current index and playback
	 * state read here are the service's.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode shown; -1 means none has been loaded yet. It is saved
	 * under "Track" across recreation.
	 */
	private int trackIndex;
	/**
	 * Stays -1 until onCreate resolves it; used to build the analytics category for Show Track.
	 */
	int podcastId;
	/**
	 * These menu items are cached in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every updater checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled;
	/**
	 * Preferred play mode, read from preferences in onStart. In playEpisode only STREAM lets an
	 * uncached remote episode stream; any other value downloads it instead.
	 */
	private PlayerType playerType;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Gates the download entries in the context menu and the options menu; nothing in this class
	 * assigns it after initialisation.
	 */
	private static boolean downloadsEnabled=true;

	/**
	 * Defaults that hold until onCreate and onStart run: no track loaded, STREAM mode until
	 * preferences are read, sharing on, and a fixed accent colour kept until a theme or toolbar
	 * colour replaces it.
	 */
	public Podcast40151_Episode() {
		super();
		podcastId = -1;
		playerType=PlayerType.STREAM;
		shareEnabled=true;
		trackIndex=-1;
		accentColor=0xdfffffff;
	}

	/**
	 * Attached to the play button and, while not playing, to the whole buttons area. It plays the
	 * shown episode in the preferred mode and records a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			Podcast40151_Episode.this.playEpisode(playerType);
			Podcast40151_Episode.this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast40151");
		}
	}

	/**
	 * Attached to the pause button and, while playing, to the buttons area; pausePlayback ignores
	 * the tap unless the service is on this very track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			Podcast40151_Episode.this.pausePlayback();
		}
	}

	/**
	 * Posts the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler uiHandler = new Handler();
    private Podcast40151_Episode.PlayClickListener playClickListener = new Podcast40151_Episode.PlayClickListener();
    private Podcast40151_Episode.PauseClickListener pauseClickListener = new Podcast40151_Episode.PauseClickListener();
	/**
	 * Looks the seek bar up only while the field is empty: on first use and after onStop clears
	 * it. Callers then use the field directly, which is why they call this first.
	 */
	private SeekBar getSeekBar() {
		if (seekBar==null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * Prefers whatever the cache service reports for uri and falls back to defaultState only when
	 * the service is unbound or reports NONE. For example, with default PLAYING, an episode the
	 * cache reports as DOWNLOADED yields DOWNLOADED, while an episode unknown to the cache yields
	 * PLAYING.
	 */
	private CacheItem.CacheState getCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(uri);
		}

		CacheItem.CacheState result = state;
		if (state == CacheItem.CacheState.NONE) {
			result = defaultState;
		}

		return result;
	}

	/**
	 * A color of -1 asks for the toolbar theme's colour. If that attribute resolves to no
	 * resource, accentColor keeps its previous value. Any other color is used as given. SRC_IN
	 * keeps the icon shapes but paints them in the colour; views missing from the layout are
	 * skipped.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);// play
		if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);// pause
		if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current); //time 1
		if (timeCurrentView != null) timeCurrentView.setTextColor(accentColor);

		TextView statusView = (TextView) this.findViewById(R.id.status_text); //status
		if (statusView != null) statusView.setTextColor(accentColor);

		TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);//time 2
		if (timeTotalView != null) timeTotalView.setTextColor(accentColor);

		TextView trackView = (TextView) this.findViewById(R.id.track_text); //track
		if (trackView != null) trackView.setTextColor(accentColor);

		TextView date_text = (TextView) this.findViewById(R.id.date_text); //date
		if (date_text != null) date_text.setTextColor(accentColor);

	}

	/**
	 * Handles cache-service broadcasts registered in onStart. Every action except LOADED carries
	 * an episode URI and is acted on only when it equals the shown track's URI. getCurrentItemUrl
	 * returns an empty string when nothing is shown, and the non-empty checks mean no broadcast
	 * matches then.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unpack the intent
			String action = intent.getAction();
			// A loaded cache file matters only if it is one of the two names chosen in
			// cacheServiceConnection; then the download entries' visibility is recomputed.
			if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
				if (fileName == null || !fileName.equals("audio_cache.dat") && !fileName.equals("Podcast40151_cache.dat")) {
				} else {
					Podcast40151_Episode.this.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download start only changes which menu entries apply; progress text comes from
				// the FileDownloader broadcasts.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
							Podcast40151_Episode.this.updateDownloadMenu();
						}
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Reached for every action except DOWNLOADED and ALREADY_IN_CACHE; the negated
				// test above sends those two to the final else branch.
				if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
					if (fromUri != null) {
						if (fromUri.length() > 0) {
							if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
								// Shows the deleted notice at once. 4500 ms later it is replaced
								// by a status from the live player: PLAYING or PAUSED if the
								// service reports those, else whatever the cache now reports for
								// the track. The menus are refreshed at that point as well.
								Podcast40151_Episode.this.showStatus(context.getString(R.string.status_deleted));
								if (Podcast40151_Episode.this.uiHandler != null) {
									Podcast40151_Episode.this.uiHandler.postDelayed(new Runnable() {
										@Override
										public final void run() {
											if (Podcast40151_Episode.this.audioService != null) {
												if (Podcast40151_Episode.this.audioService.isPlaying()) {
													Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.PLAYING);
												} else if (Podcast40151_Episode.this.audioService.isPaused()) {
													Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
												} else if (Podcast40151_Episode.this.audioCacheService != null) {
													Podcast40151_Episode.this.showCacheStatus(Podcast40151_Episode.this.audioCacheService.getState(Podcast40151_Episode.this.getCurrentItemUrl()));
												}
											} else if (Podcast40151_Episode.this.audioCacheService != null) {
												Podcast40151_Episode.this.showCacheStatus(Podcast40151_Episode.this.audioCacheService.getState(Podcast40151_Episode.this.getCurrentItemUrl()));
											}

											Podcast40151_Episode.this.updateDownloadMenu();
										}
									}, 4500L);
								}

								Toast.makeText(Podcast40151_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
							}
						}
					}
				} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
					if (fromUri != null) {
						if (fromUri.length() > 0) {
							if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
								// The episode returns to not-downloaded, so the cancelled text is
								// shown and the download entry can reappear.
								Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
								Podcast40151_Episode.this.updateDownloadMenu();
							}
						}
					}
				} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
					if (fromUri != null) {
						if (fromUri.length() > 0) {
							if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
								// A non-empty message from the broadcast is shown through the
								// error_message format; without one, the generic ERROR description
								// is used.
								String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
								if (errorMessage != null && errorMessage.length() > 0) {
									Podcast40151_Episode.this.showStatus(context.getString(R.string.error_message, errorMessage));
								} else {
									Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
								}

								Podcast40151_Episode.this.updateDownloadMenu();
							}
						}
					}
				} else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					// Unlike the other actions, this one identifies the episode by the FILE extra
					// rather than FROM_URI.
					String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
					if (fileName != null) {
						if (fileName.length() > 0) {
							if (fileName.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
								String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
								if (status != null) {
									// valueOf throws IllegalArgumentException unless STATUS is
									// exactly the name of a CacheState constant.
									CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
									Podcast40151_Episode.this.showCacheStatus(state);
									Podcast40151_Episode.this.updateDownloadMenu();
								}
							}
						}
					}
				}
			} else {
				// Finished or already cached: hides the progress bar, refreshes the menus, shows
				// DOWNLOADED and records that state. When the service is on this track the current
				// position is stored too, so the entry keeps its resume point.
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
							Podcast40151_Episode.this.hideDownloadProgress();
							Podcast40151_Episode.this.updateDownloadMenu();
							Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
							Podcast40151_Episode.this.saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles audio-service broadcasts: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unpack the intent
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
				// Missing PLAYER_TYPE reads as 0, which never passes the type-2 test below.
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

				// State is applied only when the broadcast comes from player type 2, the
				// playlist's current index equals the shown track and the broadcast item matches
				// the playlist's current item. Anything else means another episode or player is
				// active, so the controls fall back to idle: bar and time at zero, play button
				// shown, no blinking. valueOf throws if STATE is not a PlaybackState name.
				if (playerType == 2 && Podcast40151_Episode.this.playlist != null && currentItem != null && Podcast40151_Episode.this.playlist.getCurrentIndex() == Podcast40151_Episode.this.trackIndex && currentItem.isSameAs(Podcast40151_Episode.this.playlist.getCurrentItem())) {
					Podcast40151_Episode.this.applyPlaybackState(AudioService.PlaybackState.valueOf(newState));
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						// The playlist now sits on the shown track, so the go-to-current-track
						// item is hidden.
						Podcast40151_Episode.this.updateGotoTrackMenu();
					}
				} else {
					Podcast40151_Episode.this.resetProgress();
					Podcast40151_Episode.this.updateControls(false);
					Podcast40151_Episode.this.stopBlink();
				}
			} else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are accepted only for the shown episode. Each one moves the bar
				// and also stores the position in the cache service as that episode's resume
				// point.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
				if (Podcast40151_Episode.this.isCurrentItem(fileName)) {
					int progress = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

					if (Podcast40151_Episode.this.getSeekBar() != null) {
						// getSeekBar has just filled the field, so it is read directly here.
						Podcast40151_Episode.this.seekBar.setProgress(progress);
						Podcast40151_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
					}

					if (Podcast40151_Episode.this.audioCacheService != null) {
						Podcast40151_Episode.this.audioCacheService.setProgress(fileName, progress);
					}
				}
			} else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
					int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
					// Follows the service to a new track only while it plays this playlist and the
					// index differs. For example, with index 3 shown and the service advancing to
					// 4, track 4 is loaded. loadTrack does nothing when getItem returns null.
					if (trackIndex != Podcast40151_Episode.this.trackIndex && Podcast40151_Episode.this.isPlaylistActive()) {
						Podcast40151_Episode.this.loadTrack(trackIndex);
					}
				} else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
					// Errors are shown only while bound; the broadcast carries no URI, so it is
					// not matched to the shown episode.
					if (Podcast40151_Episode.this.audioService != null) {
						Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for the shown episode: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unpack the intent
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
							long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
							long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);

							// With a known total, the status reads "x of y" and the progress bar
							// is scaled through toProgressUnits. When the total is missing or
							// zero, only the byte count is shown and the bar is left as it was.
							if (totalBytes > 0L) {
								String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
								Podcast40151_Episode.this.showStatus(statusMessage);
								int currentReading = TimeFormatter.toProgressUnits(progressBytes);
								int maxReading = TimeFormatter.toProgressUnits(totalBytes);
								Podcast40151_Episode.this.updateDownloadProgress(currentReading, maxReading);
							} else {
								String statusMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
								Podcast40151_Episode.this.showStatus(statusMessage);
							}

							Podcast40151_Episode.this.updateDownloadMenu();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
							// The bar is hidden because no more progress will arrive for this
							// download.
							Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
							Podcast40151_Episode.this.hideDownloadProgress();
							Podcast40151_Episode.this.updateDownloadMenu();
						}
					}
				}
			} else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(Podcast40151_Episode.this.getCurrentItemUrl()) == true) {
							// A non-empty error message is shown as sent; otherwise the generic
							// ERROR description is used. The progress bar is hidden either way.
							String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
							if (errorMessage != null && errorMessage.length() > 0) {
								Podcast40151_Episode.this.showStatus(context.getString(R.string.error_message, errorMessage));
							} else {
								Podcast40151_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
							}

							Podcast40151_Episode.this.hideDownloadProgress();
							Podcast40151_Episode.this.updateDownloadMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles this screen's playlist with the service's once the binding completes. The binder
	 * is cast to ServiceBinder and the service is read from its serviceReference. If that yields
	 * null, nothing is marked connected and no state changes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast40151_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (Podcast40151_Episode.this.audioService == null) {
                return;
            }
			Podcast40151_Episode.this.serviceConnected = true;
            Podcast40151_Episode.this.updateSeekBar();

			// The service's playlist is handed over if the service is empty, adopted if it
			// describes the same playlist, and otherwise replaced only under the rule below.
			if (Podcast40151_Episode.this.playlist != null) {
				Playlist currentPlaylist = Podcast40151_Episode.this.audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					Podcast40151_Episode.this.audioService.setPlaylist(Podcast40151_Episode.this.playlist);
					Podcast40151_Episode.this.audioService.playerType = 2;
				} else if (Podcast40151_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
					Podcast40151_Episode.this.playlist = currentPlaylist;
				} else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					Podcast40151_Episode.this.audioService.setPlaylist(Podcast40151_Episode.this.playlist);
					Podcast40151_Episode.this.audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu sees the now-bound service.
				Podcast40151_Episode.this.supportInvalidateOptionsMenu();

				// If the service is paused on this very episode, the time starts blinking, as it
				// would after a Paused broadcast.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								if (item.isSameAs(audioService.getCurrentItem())) {
									startBlink();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// that playlist is non-empty, the player type is 2, and it names this activity,
				// either as the exact class name or as an owner name contained in it. The
				// service's current track is then shown.
				Playlist currentPlaylist = Podcast40151_Episode.this.audioService.getPlaylist();
				if (currentPlaylist != null) {
					if (currentPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String className = Podcast40151_Episode.this.getClass().getName();
							if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
								Podcast40151_Episode.this.playlist = currentPlaylist;

								Podcast40151_Episode.this.loadTrack(Podcast40151_Episode.this.playlist.getCurrentIndex());

                            }
                        }
                    }
                }
            }
		}

		// Clears the reference but leaves serviceBindRequested set, so onStart does not bind again
		// and onStop still unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast40151_Episode.this.serviceConnected = false;
			Podcast40151_Episode.this.audioService = null;
		}
	};

	/**
	 * Loads the cache files and refreshes the shown episode's status once the cache service binds.
	 * cacheServiceBound is set before the null check, so even a null reference counts as bound and
	 * onStart will not request a second bind.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast40151_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast40151_Episode.this.cacheServiceBound = true;
			if (Podcast40151_Episode.this.audioCacheService != null) {
				// Selects the shared cache file, then the podcast's own file; the LOADED receiver
				// accepts exactly these two names.
				Podcast40151_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Podcast40151_Episode.this.audioCacheService.loadCacheFileIfNotMarked("Podcast40151_cache.dat");
				if (Podcast40151_Episode.this.playlist != null) {
					AudioItem item = Podcast40151_Episode.this.playlist.getItem(Podcast40151_Episode.this.trackIndex);

					if (item != null) {
						Podcast40151_Episode.this.refreshStatus(item.uri);
						boolean isCurrentPlaylist;
						if (Podcast40151_Episode.this.audioService == null) {
							isCurrentPlaylist = false;
						} else {
							// True only when the service holds this playlist and its current track
							// is the shown one.
							isCurrentPlaylist = (Podcast40151_Episode.this.playlist.isSamePlaylist(Podcast40151_Episode.this.audioService.getPlaylist()) && Podcast40151_Episode.this.audioService.currentTrackIndex == Podcast40151_Episode.this.trackIndex) ? true : false;
						}

						// The saved resume position is restored only when the service is not on
						// this track; otherwise updateSeekBar and the one-second updater supply
						// the live position.
						if (!isCurrentPlaylist) {
							Podcast40151_Episode.this.restoreProgress(item.uri);
						}
					}

					Podcast40151_Episode.this.updateDownloadMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast40151_Episode.this.cacheServiceBound = false;
			Podcast40151_Episode.this.audioCacheService = null;
		}
	};

	/**
	 * Each tick applies the visibility held in blinkVisible and then flips it; it does nothing
	 * before the time label has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast40151_Episode.this.currentTimeText != null) {
				int visibility = View.INVISIBLE;
				if (Podcast40151_Episode.this.blinkVisible) {
					visibility = View.VISIBLE;
				}

				Podcast40151_Episode.this.currentTimeText.setVisibility(visibility);
				Podcast40151_Episode.this.blinkVisible=!Podcast40151_Episode.this.blinkVisible;
			}

		}
	});

	/**
	 * Runs on the seek bar's queue every 1000 ms while the service is playing. A pause or stop
	 * ends the loop because the task is not posted again, and so does a null bar, which onStop
	 * causes. The bar and time are updated only while the service is on this track; a position of
	 * 0 or below shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast40151_Episode.this.seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlayingThisTrack = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (audioService.currentTrackIndex == trackIndex) {
								isPlayingThisTrack = true;
							}
						}
					}

					if (isPlayingThisTrack == true) {
						int progress = Podcast40151_Episode.this.audioService.getPosition();

						if (progress > 0) {
							Podcast40151_Episode.this.seekBar.setProgress(progress);
							Podcast40151_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
						} else {
							Podcast40151_Episode.this.seekBar.setProgress(0);
							Podcast40151_Episode.this.setCurrentTime("0:00");
						}
					}

					if (Podcast40151_Episode.this.audioService.isPlaying()) {
						Podcast40151_Episode.this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Maps a state pushed by the service to buttons and status text. Playing refreshes the bar,
	 * which starts the updater. Paused blinks the time. Stopped zeroes the bar, and its STOPPED
	 * default shows as empty text. Preparing shows buffering for a remote episode that is not yet
	 * downloaded, then returns so showCacheStatus does not overwrite it. Any other state changes
	 * only the buttons.
	 */
	private void applyPlaybackState(AudioService.PlaybackState newState) {
		boolean isPlaying=newState==AudioService.PlaybackState.Playing;
        updateControls(isPlaying);

		CacheItem.CacheState state;

        if (newState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			String uri = getCurrentItemUrl();
			state = getCacheState(uri, CacheItem.CacheState.PLAYING);
        } else if (newState == AudioService.PlaybackState.Paused) {
			startBlink();
			state = CacheItem.CacheState.PAUSED;
        } else if (newState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			String uri = this.getCurrentItemUrl();
			state = this.getCacheState(uri, CacheItem.CacheState.STOPPED);
        } else {
			if (newState != AudioService.PlaybackState.Preparing) {
				return;
			}

			this.stopBlink();
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (this.audioCacheService == null || !this.audioCacheService.isDownloaded(currentItem.uri)) {
							this.showStatus(this.getString(R.string.buffering));
						}
					}
				}
			}

			return;
        }

		showCacheStatus(state);
	}

	/**
	 * Shows go-to-current-track only when bound, a track is loaded, the service holds this
	 * playlist and the playlist's current index is not the shown track. The menu is rebuilt only
	 * when visibility actually changes.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentTrackItem!=null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = false;
			if (this.audioService != null) {
				if (this.trackIndex != -1) {
					if (this.isPlaylistActive()) {
						if (!this.isPlaylistOnTrack()) {
							isVisible = true;
						}
					}
				}
			}

			if (wasVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The bar disappears once current reaches max; for example 512 of 512 hides it, while 100 of
	 * 512 shows it.
	 */
	private void updateDownloadProgress(int currentReading, int maxReading) {
		if (downloadProgress==null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxReading);
			downloadProgress.setProgress(currentReading);
			int visibility = View.VISIBLE;
			if (currentReading >= maxReading) {
				visibility = View.GONE;
			}

			downloadProgress.setVisibility(visibility);
		}
	}

	/**
	 * Keeps the options items in step with the cache. Download needs a remote, uncached episode
	 * that isDownloadable allows. Cancel needs the same kind of episode in the DOWNLOADING state.
	 * Delete needs any downloaded copy. Without a bound cache or a playlist, all three are hidden.
	 */
	private void updateDownloadMenu() {
		boolean menuChanged = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String uri = this.getCurrentItemUrl();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			// Computed once so the download and cancel entries share the same
			// remote-and-not-cached test.
			boolean remoteNotCached = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(uri);
			if (this.downloadItem != null) {
				boolean wasVisible = this.downloadItem.isVisible();
				boolean isVisible = remoteNotCached && this.isDownloadable(uri);
				if (wasVisible != isVisible) {
					this.downloadItem.setVisible(isVisible);
					menuChanged = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				boolean wasVisible = this.cancelDownloadItem.isVisible();
				boolean isVisible = remoteNotCached && this.isDownloading(uri);
				if (wasVisible != isVisible) {
					this.cancelDownloadItem.setVisible(isVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = this.deleteItem.isVisible();
				// Delete depends only on a downloaded copy existing, whether or not the episode is
				// remote.
				boolean isVisible = this.audioCacheService.isDownloaded(getCurrentItemUrl());
				if (wasVisible != isVisible) {
					this.deleteItem.setVisible(isVisible);
					menuChanged = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		// Rebuilding only on change keeps progress broadcasts, which call this for each update,
		// from rebuilding the menu every time.
		if (menuChanged) {
			this.supportInvalidateOptionsMenu();
		}

	}
	/**
	 * STOPPED and READY clear the status text; every other state shows its description.
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		String text;

		if (statusText==null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				text = "";
			} else {
				text = state.getDescription(this).toString();
			}
			statusText.setText(text);
		}
	}
	private void hideDownloadProgress() {
		if (downloadProgress==null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the item at index into the views and makes it the shown track. An index with no item
	 * changes nothing, including trackIndex.
	 */
	private void loadTrack(int index) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String title = item.title;
				String description = item.description;
				// Stays empty when the item has no date, which hides the date label below.
				String dateText = "";
				if (item.date != null) {
					if (item.date.length() > 0) {
						Date pubDate = DateParser.parse(item.date);
						Date now = new Date();
						if (pubDate != null) {
							// A pubDate that DateParser cannot parse is shown as its raw text.
							dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
						} else {
							dateText = item.date;
						}
					}
				}

				TextView textView = (TextView) this.findViewById(R.id.title_text); //Title
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) this.findViewById(R.id.track_text); //Track
				String trackText;
				if (this.trackIndex != -1 && this.playlist != null) {
					// trackIndex is zero-based, so index 0 of a 12-item playlist shows as 1 of 12.
					trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				textView = (TextView) this.findViewById(R.id.date_text); //date
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}

				textView = (TextView) this.findViewById(R.id.description_text); //description
				if (textView != null) {
					if (description == null) {
						textView.setText(this.getString(R.string.no_description));
					} else {
						textView.setText(description);
					}
				}

				String artist = item.artist;
				TextView artistHeadingText = (TextView) this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				textView = (TextView) this.findViewById(R.id.artist_text);
				// The artist heading, divider line and text are shown or hidden together.
				if (artist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// The download bar is hidden unless the cache reports DOWNLOADING, so it does not
				// linger from a previous episode.
				this.refreshStatus(item.uri);
				CacheItem.CacheState cacheState = this.getCacheStatus(item.uri);
				if (cacheState != CacheItem.CacheState.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// duration is in seconds and the bar works in milliseconds, so 1800 gives a max of
				// 1800000. A duration of 0 or less leaves the max and total time unchanged.
				if (item.duration > 0) {
					this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}
				// Zeroing first, then restoring, means a saved resume point wins, and an episode
				// with none starts at 0:00.
				this.resetProgress();
				this.restoreProgress(item.uri);

				// Recomputes the menus and copies the service's live state, which may replace the
				// restored position and status.
				this.updateGotoTrackMenu();
				this.updateDownloadMenu();
				this.syncPlaybackState();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		boolean isActive = false;
		if (this.audioService != null) {
			if (this.playlist != null) {
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					isActive = true;
				}
			}
		}

		return isActive;
	}

	/**
	 * QUEUED does not count, only DOWNLOADING.
	 */
	private boolean isDownloading(String uri) {
		boolean isDownloading=false;
		if (this.audioCacheService != null) {
			CacheItem.CacheState state = this.audioCacheService.getState(uri);
			if (state == CacheItem.CacheState.DOWNLOADING) {
				isDownloading=true;
			}
		}
		return isDownloading;
	}

	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download,
	 * including NONE; an unbound cache allows none.
	 */
	private boolean isDownloadable(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState currentState = this.audioCacheService.getState(uri);
			return currentState != CacheItem.CacheState.QUEUED && currentState != CacheItem.CacheState.DOWNLOADING && currentState != CacheItem.CacheState.DOWNLOADED && currentState != CacheItem.CacheState.PLAYING;
		}
	}

	/**
	 * Compares only the playlist's own current index with the shown track, without asking the
	 * service.
	 */
	private boolean isPlaylistOnTrack() {
		if (this.playlist != null) {
			if (this.playlist.getCurrentIndex() == this.trackIndex) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null or empty uri never matches, even when no track is shown and getCurrentItemUrl also
	 * returns an empty string.
	 */
	private boolean isCurrentItem(String uri) {
		boolean isThisTrack = (uri != null && uri.length()>0) ? uri.equals(this.getCurrentItemUrl()) : false;

		return isThisTrack;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track index. Pause,
	 * stop, rewind and seeking decisions rest on this.
	 */
	private boolean isCurrentTrackActive() {
		boolean isCurrentTrack = (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex);

		return isCurrentTrack;
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState currentState = this.audioCacheService.getState(uri);
			return currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING;
		}
	}

	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		return this.audioCacheService != null ? this.audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Marks the episode PAUSED in the cache before sending PAUSE, so the stored state is already
	 * set when the service reacts; taps for other tracks are ignored.
	 */
	private void pausePlayback() {
		if (this.isCurrentTrackActive()) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setState(this.getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			this.startService(intent);
		}

	}

	/**
	 * Routes the shown episode to playback or download. The playerType parameter shadows the
	 * field; callers pass either the preference or STREAM. Nothing happens without a valid track
	 * index.
	 */
	private void playEpisode(PlayerType playerType) {

		int seekPosition;

		if (this.playlist != null) {
			if (this.playlist.isValidIndex(this.trackIndex)) {
				// Hands this playlist to the service and marks it active before the PLAY intent,
				// so the intent's TRACK_INDEX refers to this playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
				}

				AudioItem item = this.playlist.getItem(this.trackIndex);
				Intent intent;
				if (item != null) {
					// Local files and assets play directly; the bar position becomes SEEK_TO and
					// the stored resume point. For example, a bar at 65000 starts playback at
					// 65000.
					if (item.isLocalFile() || item.isAsset()) {
						intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
						seekPosition = this.getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(item.uri, seekPosition);
						}
						this.showCacheStatus(CacheItem.CacheState.PLAYING);
						this.startAndBindAudio(intent);
					} else if (!item.isLiveStream() && item.isRemote()) {
						if (this.audioCacheService != null) {
							if (this.audioCacheService.isDownloaded(item.uri)) {
								intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								seekPosition = this.getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								this.audioCacheService.setProgress(item.uri, seekPosition);
								CacheItem.CacheState newState;
								// Shows STREAMING rather than PLAYING when the service is already
								// streaming this same item, since that playback is not yet using
								// the cached file.
								if (this.audioService != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}

								this.showCacheStatus(newState);
								this.startAndBindAudio(intent);
							} else if (playerType == PlayerType.STREAM) {
								intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
								seekPosition = this.getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
								this.audioCacheService.setProgress(item.uri, seekPosition);
								CacheItem.CacheState newState;
								if (this.audioService != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
									newState = CacheItem.CacheState.PLAYING;
								} else {
									newState = CacheItem.CacheState.STREAMING;
								}

								this.showCacheStatus(newState);
								this.startAndBindAudio(intent);
							} else {
								// In any other mode an uncached episode is downloaded. The bar
								// position is stored as its resume point first, and external
								// storage must be available, or a toast explains the failure.
								if (this.isDownloadable(item.uri)) {
									String itemUrl = item.uri;
									if (itemUrl != null) {
										if (itemUrl.length() > 0) {
											if (StorageUtils.isExternalStorageAvailable()) {
												this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
												if (!this.audioCacheService.download(itemUrl, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Without the cache service there is no way to tell cached from
							// uncached, so a remote episode is not played at all.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	/**
	 * Only a positive saved position moves the bar; 0 leaves it where it is.
	 */
	private void restoreProgress(String uri) {
		if (this.audioCacheService != null) {
			int savedProgress = this.audioCacheService.getProgress(uri);
			if (savedProgress > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(savedProgress);
				this.setCurrentTime(TimeFormatter.formatMillis(savedProgress));
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void refreshStatus(String uri) {
		if (this.audioCacheService != null) {
			CacheItem.CacheState currentState = this.audioCacheService.getState(uri);
			this.showCacheStatus(currentState);
		}
	}
	/**
	 * Unlike getSeekBar, this also sets the time to 0:00 when no bar exists.
	 */
	private void resetProgress() {
		if (this.seekBar==null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * The playback position is stored alongside the state only when the service is on this track;
	 * -1 marks "no position", and then only the state is written.
	 */
	private void saveCacheState(String uri, CacheItem.CacheState state) {
		if (uri != null && this.audioCacheService != null && this.playlist != null) {
			int progress = -1;
			if (this.isCurrentTrackActive()) {
				progress = this.audioService.getPosition();
			}

			if (progress != -1) {
				this.audioCacheService.setProgressAndState(uri, progress, state);
			} else {
				this.audioCacheService.setState(uri, state);
			}

		}
	}

	/**
	 * Lazily finds the label, which onStop does not clear, so the blinker keeps referring to the
	 * same view.
	 */
	private void setCurrentTime(String timeText) {
		if (this.currentTimeText==null) {
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(timeText);
		}

	}
	private void setTotalTime(String timeText) {
		if (this.totalTimeText==null) {
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(timeText);
		}

	}
	/**
	 * Sets free text in the same label showCacheStatus writes, so whichever runs last wins.
	 */
	private void showStatus(String text) {
		if (statusText==null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}

	}

    /**
     * Skips ids already present, so an entry is never listed twice; all entries use group 0 and
     * order 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int itemResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, itemResId);
        }
    }
	/**
	 * The service is started as well as bound, so playback outlives the binding. Flag 1 is
	 * Context.BIND_AUTO_CREATE. An existing connection only needs the bar refreshed.
	 */
	private void startAndBindAudio(Intent intent) {
		this.startService(intent);
		if (this.serviceConnected==false) {
			this.serviceBindRequested = true;
			this.bindService(intent, this.audioServiceConnection, 1);
		} else {
			this.updateSeekBar();
		}
	}

    // Stops the blinking and leaves the current time shown
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                // The time is never left hidden by an interrupted blink.
                // Nothing happens if currentTimeText was never looked up.
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }

    }

    // Makes the current time blink while paused
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }

    }

    /**
     * Pulls the current state from the service rather than waiting for a broadcast, using the same
     * mapping as applyPlaybackState. When the service is not on this track, it only stops the
     * blinking and leaves the status. Stopped also restores the saved resume point after zeroing
     * the bar.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            updateControls(this.audioService.isPlaying() && this.isCurrentTrackActive());
            if (!this.isCurrentTrackActive()) {
                stopBlink();
                return;
            }

            AudioService.PlaybackState newState = audioService.getPlaybackState();
            CacheItem.CacheState state;

            if (newState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                String uri = getCurrentItemUrl();
                state = getCacheState(uri, CacheItem.CacheState.PLAYING);
            } else if (newState == AudioService.PlaybackState.Paused) {
                startBlink();
                state = CacheItem.CacheState.PAUSED;
            } else if (newState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreProgress(getCurrentItemUrl());
                stopBlink();
                String uri = getCurrentItemUrl();
                state = getCacheState(uri, CacheItem.CacheState.STOPPED);
            } else if (newState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (audioCacheService == null || audioCacheService.isDownloaded(currentItem.uri) == false) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            } else {
                return;
            }
            showCacheStatus(state);
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole buttons area gets the matching listener,
     * so a tap on it pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returns 0 when there is no bar, which makes playback start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentItemUrl() {
        String uri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }

        return uri;
    }

    /**
     * Always looks the bar up again, then fills it from the live service when it is prepared on
     * this track, otherwise from the saved resume point. It also installs the seek listener and
     * sets the buttons. With no service bound, none of this runs.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                boolean isPlayingThisPlaylist=false;
                if (this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.audioService.currentTrackIndex == this.trackIndex) {
                            isPlayingThisPlaylist=true;
                        }
                    }
                }

                // A prepared service on this track gives the authoritative max, position and
                // total, all in milliseconds as formatMillis reads them.
                if (audioService.isPrepared() == true && isPlayingThisPlaylist == true) {
                    this.seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();

                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress > 0) {
                        this.setTotalTime(TimeFormatter.formatMillis(progress));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the one-second updater; it keeps itself going while playback lasts.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {

                    // Not playing this track: shows the saved resume point, or zero when none is
                    // stored or the cache is unbound.
                    AudioItem item = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(this.trackIndex);
                    }

                    if (this.audioCacheService != null && item != null) {
                        int savedProgress = this.audioCacheService.getProgress(item.uri);
                        if (savedProgress > 0) {
                            this.seekBar.setProgress(savedProgress);
                            this.setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                        } else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTime("0:00");
                        }
                    } else {
                        this.seekBar.setProgress(0);
                    }
                }

                // User drags seek the service only while it is on this track. The position is
                // still saved in the cache, so dragging an idle episode sets where playEpisode
                // will start it. Programmatic changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                        } else {
                            if (Podcast40151_Episode.this.audioService != null) {
                                boolean isPlayingThisPlaylist=false;
                                if (playlist != null) {
                                    if (Podcast40151_Episode.this.playlist.isSamePlaylist(Podcast40151_Episode.this.audioService.getPlaylist())) {
                                        if (Podcast40151_Episode.this.audioService.currentTrackIndex == trackIndex) {
                                            isPlayingThisPlaylist = true;
                                        }
                                    }
                                }

                                if (isPlayingThisPlaylist == true) {
                                    Podcast40151_Episode.this.audioService.seekTo(progress);
                                }

                                Podcast40151_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (audioCacheService != null) {
                                    Podcast40151_Episode.this.audioCacheService.setProgress(getCurrentItemUrl(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar view) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play is shown unless the service is playing this very track.
                updateControls(audioService.isPlaying() && isPlayingThisPlaylist);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast40151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Activities treated as parents of this screen come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu. Ids 11 to 19 match the entries
	 * added there: download and play, download, cancel, stream, play, pause, stop, rewind and
	 * delete. Only ids 11, 14 and 15 reach the Play analytics event after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Download and play passes a PendingIntent that plays this track. The cache service is
			// called directly when bound, otherwise through a DOWNLOAD intent. The break reaches
			// the analytics event only when an item exists; otherwise it returns without it.
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast40151.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentItemUrl(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
							this.startService(intent);
						}
						break;
					}
				}
				return true;
			// Plain download, with AUTOPLAY false on the intent path.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentItemUrl(), false);
					return true;
				}
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
				this.startService(intent);
				return true;
			// Cancel needs a bound cache service; without one the tap is consumed and ignored.
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentItemUrl());
				}
				return true;
			// Stream forces STREAM regardless of preference, while Play uses the preferred mode.
			case 14:
				this.playEpisode(PlayerType.STREAM);
				break;
			case 15:
				this.playEpisode(playerType);
				break;
			case 16:
				if (this.isCurrentTrackActive()) {
					this.pausePlayback();
				}
				return true;
			// STOP goes to the service whenever it holds this playlist, even if another track of
			// it is playing.
			case 17:
				if (this.isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
					return true;
				}
				return true;
			// Rewinds the service and clears the saved progress of the playlist's current item,
			// which may differ from the shown one. The bar is zeroed only when the service is on
			// the shown track.
			case 18:
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem playingItem = this.playlist.getCurrentItem();
						if (playingItem != null) {
							this.audioCacheService.setProgress(playingItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
						return true;
					}
					return true;
				}
				return true;
			// Deletes directly through the bound cache, or through a DELETE intent that starts the
			// service otherwise.
			case 19:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentItemUrl());
					return true;
				}
				intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
				this.startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast40151");
		return true;
	}

	/**
	 * Builds the controls and wires them; binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast40151_activity_title);

		// Inflates the episode controls into the stub; an inflated id of -1 (View.NO_ID) keeps the
		// layout's own ids such as play and pause.
		ViewStub musicControlsStub=(ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub!=null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton==null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		// Registering for context menus makes a long press on play, pause or the buttons area open
		// the menu built in onCreateContextMenu.
		if (this.playButton != null) {
            playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton==null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView==null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		if (this.podcastId == -1) {
			this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast40151");
		}

		// Restores the index saved in onSaveInstanceState; a track is loaded here only if a
		// playlist is already present.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			}
		}

		// With a playlist but no chosen track, the playlist is refreshed from the manager and the
		// index comes from the launching intent's TRACK_INDEX.
		if (this.playlist != null) {
			if (this.trackIndex == -1) {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					this.playlist = Podcast40151_PlaylistManager.getCurrentPlaylist();
					this.loadTrack(trackIndex);
				}
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// 3 is the platform's music stream, so hardware volume keys adjust playback volume on this
		// screen.
		this.setVolumeControlStream(3);

		// -1 makes applyAccentColor take the colour from the toolbar theme.
		applyAccentColor(-1);
	}
	/**
	 * Offers actions that fit the shown episode. The menu is filled only when the cache service is
	 * bound and a playlist exists. Remote episodes without a cached copy get download, cancel,
	 * stream, pause and stop entries. Others get play, pause and stop. Rewind and delete are added
	 * in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.audioCacheService != null && this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null && currentItem.isRemote() && !this.audioCacheService.isDownloaded(this.getCurrentItemUrl())) {
					if (downloadsEnabled == true) {
						if (this.isDownloadable(this.getCurrentItemUrl())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}

					if (this.isQueuedOrDownloading(this.getCurrentItemUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					if (this.audioCacheService != null) {
						CacheItem.CacheState currentState = this.audioCacheService.getState(this.getCurrentItemUrl());
						boolean flag;
						// Stream is offered only when the episode is not already streaming,
						// downloading, downloaded, playing or paused.
						flag = currentState != CacheItem.CacheState.STREAMING && currentState != CacheItem.CacheState.DOWNLOADING && currentState != CacheItem.CacheState.DOWNLOADED && currentState != CacheItem.CacheState.PLAYING && currentState != CacheItem.CacheState.PAUSED;
						if (flag) {
							addMenuItem(menu, 14, R.string.audio_context_menu_stream);
						}
					}
					if (this.isCurrentTrackActive()) {
						if (this.audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}

					if (this.isCurrentTrackActive()) {
						if (this.audioService.isPlaying() || this.audioService.isPaused()) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				} else if (this.audioService == null) {
					// With no service bound, isCurrentTrackActive is false, so Play is always
					// offered here.
					if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play is offered unless this exact track is playing; Pause only while it
					// plays; Stop while it plays or is paused.
					if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

				// Rewind appears only when the bar is past zero.
				if (this.seekBar != null) {
					if (this.seekBar.getProgress() > 0) {
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
					}
				}
				if (this.audioCacheService.isDownloaded(this.getCurrentItemUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	/**
	 * Caches the items whose visibility the update methods toggle. When sharing is off, the share
	 * item is removed; otherwise it is pinned to the action bar with the share icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		//Add Share button/icon to Action Bar
		if (shareEnabled==true) {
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	/**
	 * Loads the banner again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stops the blinker so its callback no longer toggles the time label.
	 */
	@Override
	public void onDestroy() {
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	/**
	 * Reuses this screen for a new launch. The playlist is replaced only when the manager has one,
	 * and a track is loaded only when TRACK_INDEX is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist newPlaylist = Podcast40151_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				this.loadTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Handles the options menu. Cancel, delete, download, rewind and stop mirror the context menu
	 * entries. Go-to-current-track loads the playlist's current index, and share sends a
	 * plain-text description of the episode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.cancel_download:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentItemUrl());
				}
				return true;
			case R.id.delete:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentItemUrl());
					return true;
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", this.getCurrentItemUrl());
					this.startService(intent);
				}
				return true;
			case R.id.download:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(this.getCurrentItemUrl(), false);
					return true;
				} else {
					intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", this.getCurrentItemUrl());
					intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			// A current index of -1 gives a no-current-track toast; a missing playlist gives an
			// error toast.
			case R.id.goto_current_track: {
				int messageId;
				if (this.playlist != null) {
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex != -1) {
						this.loadTrack(currentIndex);
						return true;
					}

					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			case R.id.rewind:
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem playingItem = this.playlist.getCurrentItem();
						if (playingItem != null) {
							this.audioCacheService.setProgress(playingItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
						return true;
					}
					return true;
				}
				return true;
			// Builds "title (author, album, date) uri". For example, title "Ep 5" with author "A",
			// no album and a parseable date gives "Ep 5 (A, <date>) <uri>". With none of the
			// three, the text is the title and the URI alone. Without a playlist, the activity
			// title is shared.
			case R.id.share: {
				String shareText = "";
				String listeningTo = this.getTitle().toString();
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasAuthor) {
								details = details + author;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = details + ")";
						}
						shareText = title + " " + audioItem.uri;
					}
					listeningTo = shareText;
				}

				// listening_to wraps the text before it goes out through a SEND chooser.
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, listeningTo));

				this.startActivity(intent);
				return true;
			}
			case R.id.stop:
				if (this.isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
					return true;
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputed each time the menu is shown. Go-to-current-track is visible only when the service
     * holds this playlist and its current index is neither -1 nor the shown track. The download
     * entries follow the same rules as updateDownloadMenu, except that cancel also covers queued
     * downloads and downloadsEnabled must be true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean active = playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                boolean visible = active && currentTrack != -1 && currentTrack != this.trackIndex;
                this.gotoCurrentTrackItem.setVisible(visible);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled == true && this.audioCacheService != null && this.playlist != null) {
            boolean visible;
            String uri = getCurrentItemUrl();
            AudioItem currentItem = playlist.getItem(this.trackIndex);
            visible = currentItem != null && currentItem.isRemote() && !this.audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(visible && this.isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && this.isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentItemUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
     * The index is restored in onCreate from the "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", this.trackIndex);
    }

	/**
	 * Takes up the manager's playlist if none is held, and shows the saved or requested track. It
	 * then reads the play-mode preference, binds the services unless a bind is already pending,
	 * registers the three receivers and refreshes the bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist==null) {
			playlist = Podcast40151_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						this.loadTrack(trackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here with a START action and player type 2;
		// startAndBindAudio starts it when playback begins.
		if (this.serviceConnected==false && this.serviceBindRequested==false) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioServiceConnection, 1);
		}
		// The cache service is started and bound so it keeps running. When it is already bound,
		// the cache files are selected again as in its connection callback.
		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.audioCacheService != null) {
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.loadCacheFileIfNotMarked("Podcast40151_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers it again.
		if (this.audioServiceReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
			}
		}

		// Shows the live or saved position once the bind requests are out; the connection
		// callbacks refresh it again when they complete.
		this.updateSeekBar();
	}

	/**
	 * Asks the cache to save while the service reference is still set, then unbinds whichever
	 * bindings were requested or made. It drops the references and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if (this.serviceConnected==true || this.serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceConnected=false;
			this.serviceBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheServiceBound==true || this.cacheBindRequested) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound=false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// Clearing these forces a fresh lookup after restart; progressUpdater also stops once
		// seekBar is null.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds alone. textColor always goes to
	 * applyAccentColor, where -1 falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout volumeLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (volumeLayout != null) {
				volumeLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout detailedLayout = (LinearLayout) this.findViewById(R.id.episode_header);
			if (detailedLayout != null) {
				detailedLayout.setBackgroundColor(toolbarColor);
			}
		}
		this.applyAccentColor(textColor);
	}

	/**
	 * Supplies the layout the base class inflates; onCreate then fills its music_controls stub.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}
}
