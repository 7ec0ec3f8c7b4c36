/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete it. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them. Each
 * receiver acts only on broadcasts whose URI equals the shown track's URI from getCurrentFile(),
 * then updates the status text, download bar, seek bar and menu items. Shared state is the
 * playlist, trackIndex and the two service references, which stay null until their connection
 * callbacks run, so most methods check them first. Play requests reach AudioService as PLAY
 * intents carrying TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO, and the same position is stored as the
 * track's cached progress.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast30564_Episode extends MivorioActivity {
  /**
   * Attached to the pause button in onCreate; updatePlaybackButtons also puts it on the buttons
   * container while this track is playing, so a tap anywhere on the controls pauses.
   */
  final class PauseClickListener implements View.OnClickListener {
    private PauseClickListener() {
    }

    public final void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Uses the playerType field, which onStart reads from PodcastPreferences, so the default play
   * mode decides whether an uncached remote track streams or is queued for download. The play
   * event is logged after startPlayback returns, whether or not playback started.
   */
  final class PlayClickListener implements View.OnClickListener {
    private PlayClickListener() {
    }

    public final void onClick(View view) {
      startPlayback(playerType);

      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast30564");
    }
  }

  /**
   * Handles download progress, cancellation and error broadcasts from the file downloader; every
   * branch first checks that FROM_URI names the track on screen, so broadcasts about other files
   * change nothing.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;

      if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        // The non-empty check keeps a blank FROM_URI from matching the empty string
        // getCurrentFile() returns when no track is loaded.
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals
            (getCurrentFile())) {
          long downloadedBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES",
                                                     0L);
          long contentLength = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);

          // A total of 0 is the default when TOTAL_BYTES is absent, meaning the length is unknown;
          // then only the byte count is shown and the progress bar is left as it was.
          if (contentLength > 0) {
            String statusMessage = TimeFormatter.formatProgress(context,
                                                                        downloadedBytes,
                                                                        contentLength,
                                                                        context.getString(R
                                                                                              .string
                                                                                              .downloading_x_of_y_bytesize));

            setStatusMessage(statusMessage);
            // Both byte counts go through TimeFormatter.toProgressUnits to get the ints
            // ProgressBar takes; setDownloadProgress hides the bar once progress reaches max.
            setDownloadProgress(TimeFormatter.toProgressUnits(downloadedBytes),
                                TimeFormatter.toProgressUnits(contentLength));
          }
          else {
            String statusMessage = TimeFormatter.formatBytes(context,
                                                                     downloadedBytes,
                                                                     context.getString(R
                                                                                           .string
                                                                                           .downloading_x_bytesize));

            setStatusMessage(statusMessage);
          }

          // Re-evaluated so the download and cancel items follow the download state.
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals
            (getCurrentFile())) {
          // The enum's own description becomes the status, and the bar is hidden because no
          // further progress will arrive.
          setStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals
            (getCurrentFile())) {
          String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

          // A non-empty service message is shown inside error_message; otherwise the generic ERROR
          // description is used.
          if ((error != null) && (error.length() > 0)) {
            setStatusMessage(context.getString(R.string.error_message, error));
          }
          else {
            setStatusText(CacheItem.CacheState.ERROR);
          }

          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Follows the audio service: playback state, position, track changes and errors. Only updates
   * that concern the shown track change the controls.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

        // The state applies only when the service runs player type 2, this playlist's current
        // index is the shown track, and the broadcast item matches the playlist's current item. In
        // any other case the shown track is not the one playing, so progress, buttons and blinking
        // are reset.
        if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist
            .getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem
            ()))) {
          // STATE must be the exact name of a PlaybackState constant; Enum.valueOf throws on null
          // or on an unknown name.
          updatePlaybackButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState
              .Playing);
          updatePlaybackState(AudioService.PlaybackState.valueOf(stateString));
          if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState
              .Playing) {
            // The service has just started playing, so the go-to-current-track menu item may need
            // to be shown or hidden.
            updateGotoItem();
          }
        }
        else {
          resetProgress();
          updatePlaybackButtons(false);
          stopBlink();
        }
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
        String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

        // This broadcast names the file in FILE rather than FROM_URI; isCurrentFile applies the
        // same non-empty and equality test as the other receivers.
        if (isCurrentFile(sourceUri)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            // SEEK_POSITION is in milliseconds, the same unit as the seek bar max set from the
            // service duration or from item.duration * 1000.
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }

          if (cacheService != null) {
            // Stored so the position survives leaving the screen and is restored by
            // restoreProgress later.
            cacheService.setProgress(sourceUri, seekPosition);
          }
        }
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now playing text
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
        // The local trackIndex hides the field, so the field is reached through
        // Podcast30564_Episode.this; the screen follows the service to the new track only when the
        // service plays this activity's playlist.
        int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

        if (trackIndex != Podcast30564_Episode.this.trackIndex && isPlaylistActive()) {
          loadTrack(trackIndex);
        }
      }
      else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
        // The error status is shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Follows the cache service: cache file loads, download start and finish, deletion,
   * cancellation, errors and general status changes for the shown track.
   */
  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;

      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

        // Only the two cache files this activity selects in cacheConnection and onStart affect its
        // menu.
        if ((filename != null) && (filename.equals("audio_cache.dat") ||
                                   filename.equals("Podcast30564_cache.dat"))) {

          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE"
          .equals(action)) {

        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
          hideDownloadProgress();
          updateMenuItems();
          setStatusText(CacheItem.CacheState.DOWNLOADED);

          if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
            // When the service is on this track, its current position is saved together with
            // DOWNLOADED, so switching from stream to file can resume there; -1 marks "not the
            // current track" and only the state is set.
            int playbackPosition = isCurrentPlaying() ? audioService.getPosition() : -1;
            if (playbackPosition != -1) {
              cacheService.setProgressAndState(fromUri, playbackPosition, CacheItem
                  .CacheState.DOWNLOADED);
            }
            else {
              cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
          // The deleted message is temporary: after 4500 ms (2000 + 2500) the runnable rebuilds
          // the status from whatever the services report at that moment.
          setStatusMessage(context.getString(R.string.status_deleted));

          if (handler != null) {
            // Delay for a few seconds...
            handler.postDelayed(new Runnable() {
              // Runs later, when either service may have been dropped by onStop, so each branch
              // checks its reference again; a playing or paused service wins over the cache state.
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                  }
                  else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                  }
                  else if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getState
                        (getCurrentFile());
                    setStatusText(cacheState);
                  }
                }
                else if (cacheService != null) {
                  CacheItem.CacheState cacheState = cacheService.getState(getCurrentFile
                      ());
                  setStatusText(cacheState);
                }

                updateMenuItems();
              }
            }, (StatusRestoreDelay + ShortStatusRestoreDelay));
          }

          // The toast is shown at once, independently of the delayed status restore.
          Toast.makeText(Podcast30564_Episode.this, context.getString(R.string
                                                                          .downloaded_file_deleted), Toast
              .LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals
            (getCurrentFile())) {
          // Unlike the file downloader's CANCELLED branch, the progress bar is left as it is here.
          setStatusText(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals
            (getCurrentFile())) {
          String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

          // Same message rule as the downloader error: a non-empty text is wrapped in
          // error_message, else the ERROR description is used.
          if ((error != null) && (error.length() > 0)) {
            setStatusMessage(context.getString(R.string.error_message, error));
          }
          else {
            setStatusText(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String sourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        // STATUS_CHANGE names the file in FILE, like the audio service's position broadcast.
        if ((sourceUri != null) && (sourceUri.length() > 0) && (sourceUri.equals
            (getCurrentFile()))) {
          String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");

          if (status != null) {
            // STATUS must be a CacheState constant name; Enum.valueOf throws on an unknown one.
            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
            setStatusText(cacheState);
            updateMenuItems();
          }
        }
      }
    }
  }

	// Fields
	private static boolean downloadsEnabled = true;
	/**
	 * Last non-white toolbar swatch, used as the background of the controls and episode header.
	 */
	private int toolbarColor;
	/**
	 * ARGB colour applied to the play and pause icons and the text views until applyToolbarColor
	 * replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * -1 until onCreate looks up this activity's index; used only to build the analytics label in
	 * loadTrack.
	 */
	int sectionId = -1;
  /**
   * Index of the shown episode in playlist; -1 means none is loaded. It is saved under "Track" in
   * onSaveInstanceState and read back in onCreate.
   */
  private int trackIndex = -1;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareEnabled = true;
	/**
	 * The view fields below are found lazily by their setters; onStop clears statusText and
	 * seekBar so they are looked up again next time.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the main thread when the activity is built, so posted runnables such as the
	 * delayed status restore run on the UI thread.
	 */
	private final Handler handler = new Handler();
  private static final String AUDIO_ACTION_PAUSE = "com.mivorio.dev5592.app130677.audio.action.PAUSE";
  private static final String AUDIO_ACTION_STOP = "com.mivorio.dev5592.app130677.audio.action.STOP";
  private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev5592.app130677.audio.action.PLAY";
	/**
	 * Added to ShortStatusRestoreDelay to give the 4500 ms pause before the status is restored
	 * after a delete.
	 */
	private static final int StatusRestoreDelay = 2000;
	private static final int ShortStatusRestoreDelay = 2500;

  private static final String AUDIOCACHE_ACTION_DOWNLOAD = "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD";
  private static final String AUDIOCACHE_ACTION_DELETE = "com.mivorio.dev5592.app130677.AudioCache.action.DELETE";

  private static final String AUDIO_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT";

  // Context menu IDs
  private static final int MENUITEM_ID_PLAY = Menu.FIRST + 14;
  private static final int MENUITEM_ID_PAUSE = Menu.FIRST + 15;
  private static final int MENUITEM_ID_STOP = Menu.FIRST + 16;
  private static final int MENUITEM_ID_REWIND = Menu.FIRST + 17;
  private static final int MENUITEM_ID_DOWNLOAD = Menu.FIRST + 11;
  private static final int MENUITEM_ID_CANCEL_DOWNLOAD = Menu.FIRST + 12;
  private static final int MENUITEM_ID_DELETE = Menu.FIRST + 18;
  private static final int MENUITEM_ID_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
  private static final int MENUITEM_ID_STREAM = Menu.FIRST + 13;
	/**
	 * These items stay null until onCreateOptionsMenu runs; every method that toggles them skips a
	 * null item.
	 */
	private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;


  private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

  private Podcast30564_Episode.PlayClickListener playClickListener = new
      PlayClickListener();
  private Podcast30564_Episode.PauseClickListener pauseClickListener = new
      PauseClickListener();

	/**
	 * STREAM until onStart loads the user's default play mode; startPlayback uses it to choose
	 * between streaming and downloading an uncached remote track.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when bindService is called and cleared in onStop; with audioBound it lets onStop unbind
	 * even a connection that has not completed, and lets onStart avoid a second bind while one is
	 * pending.
	 */
	private boolean audioBindPending;
	/**
	 * Set only in onServiceConnected once the service reference is obtained; cleared on disconnect
	 * and in onStop.
	 */
	private boolean audioBound;
  private Playlist playlist;
  private Podcast30564_Episode.AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	/**
	 * Same pending and bound scheme as the audio connection, for the cache service.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheService cacheService;
  private Podcast30564_Episode.AudioCacheServiceReceiver cacheReceiver;
  private Podcast30564_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped on every BlinkTimer tick; starts false, so the first tick hides the current time.
	 */
	private boolean blinkVisible;

	/**
	 * Finds the seek bar on first use; returns null if the layout has none, so callers check the
	 * result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers the cache's state for the file and falls back to defaultState when the service is
	 * unbound or reports NONE. For example, Playing with a downloaded file shows DOWNLOADED;
	 * Playing with no cache entry shows PLAYING.
	 */
	private CacheItem.CacheState getCacheStatus(String sourceUri, CacheItem.CacheState
			defaultState) {
		CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getState(sourceUri) :
				CacheItem.CacheState.NONE;

		if (cacheState != CacheItem.CacheState.NONE) {
			defaultState = cacheState;
		}

		return defaultState;
	}

  /**
   * Color.WHITE stands for "no usable swatch": the tint is then taken from the theme named by the
   * toolbar_theme attribute, and if that attribute is absent tintColor keeps its earlier value.
   * Any other value becomes the tint directly. The tint goes to the play and pause icons and the
   * five text views; the local statusText hides the field of the same name.
   */
  private void applyToolbarColor(int swatch) {
    if (swatch == Color.WHITE) {
      final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        final android.content.res.Resources.Theme resolvedTheme = ThemeUtils.resolveTheme(this, toolbarTheme);

        swatch = ThemeUtils.extractColor(resolvedTheme);
        tintColor = swatch;
      }
    }
    else {
      tintColor = swatch;
    }

    final ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      // SRC_IN keeps the icon's shape and alpha and replaces its colour with the tint.
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(tintColor);
    }

    final TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(tintColor);
    }

    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(tintColor);
    }

    final TextView trackInfo = (TextView) findViewById(R.id.track_text);
    if (trackInfo != null) {
      trackInfo.setTextColor(tintColor);
    }

    final TextView dateInfo = (TextView) findViewById(R.id.date_text);
    if (dateInfo != null) {
      dateInfo.setTextColor(tintColor);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30564_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is decided by navHelper for the "material" style.
    return navHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

	/**
	 * The service is started so it outlives this binding, then bound once; if it is already bound
	 * no new onServiceConnected will arrive, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);

		if (!audioBound) {
			audioBindPending = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

  /**
   * Skips an ID that is already in the menu, so the same entry is never added twice when two
   * branches offer it.
   */
  private static void addContextItem(ContextMenu menu, int itemId, int
      stringId) {
    MenuItem menuItem = menu.findItem(itemId);

    if (menuItem == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }
  }

	/**
	 * STOPPED and READY clear the status line; every other state shows its own description.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getDescription(this));
			}
		}
	}

	/**
	 * The bar shows only while progress < max: 40 of 100 keeps it visible, 100 of 100 hides it.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Plays the track at trackIndex, and does nothing unless the playlist holds that index. Local
	 * files and live streams play directly. Downloadable items already in the cache play from it. An
	 * uncached item streams when activePlayerType is STREAM; otherwise it is queued for download
	 * with autoplay. In every playing path, the seek bar position (0 without a seek bar) goes out
	 * as SEEK_TO and is also stored as the cached progress.
	 */
	private void startPlayback(PlayerType activePlayerType) {
    // The service gets this playlist and player type 2 before the intent is sent, so TRACK_INDEX
    // in the intent points into the playlist the service is now using.
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        // Local files or live streams are played directly
        if (item.isLocalFile() || item.isLiveStream()) {
          Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(),
                                         AudioService.class);

          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

          // If the current point can't be retrieved, just play at the start
          int seekPosition = getSeekPosition();
          playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
          if (cacheService != null) {
            cacheService.setProgress(item.uri, seekPosition);
          }
          setStatusText(CacheItem.CacheState.PLAYING);

          startAudioService(playIntent);
        }
        else if (!item.isLiveStream() && item.isRemote()) {
          if (cacheService != null) {
            // A remote item already in the cache plays from the cache file.
            if (cacheService.isDownloaded(item.uri)) {
              final Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(),
                                                   AudioService.class);

              playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

              // If the current point can't be retrieved, just play at the start
              final int seekPosition = getSeekPosition();
              playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
              cacheService.setProgress(item.uri, seekPosition);
              // Shows STREAMING only if the service is already streaming this same file, otherwise
              // PLAYING.
              setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem
                                                                         ().uri) && audioService
                                 .isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem
                                 .CacheState.PLAYING);

              startAudioService(playIntent);
            }
            else {
              // An uncached remote item streams only when the requested mode is STREAM; any other
              // mode goes to the download path below.
              if (activePlayerType == PlayerType.STREAM) {
                Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(),
                                               AudioService.class);

                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                // If the current point can't be retrieved, just play at the start
                int seekPosition = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.uri, seekPosition);
                // Shows PLAYING only if the service is already playing this file from local
                // storage, otherwise STREAMING.
                setStatusText(((audioService != null) && isCurrentFile(audioService
                                                                           .getCurrentItem()
                                                                           .uri) && audioService
                                   .isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING :
                                  CacheItem
                                      .CacheState.STREAMING);

                startAudioService(playIntent);
              }
              else {
                // When canDownload is false (already queued, downloading, downloaded or playing)
                // nothing happens and no message is shown.
                if (canDownload(item.uri)) {
                  String downloadUrl = item.uri;
                  if ((downloadUrl != null) && (downloadUrl.length() > 0)) {
                    if (StorageUtils.isExternalStorageAvailable()) {

                      // If the current point can't be retrieved, just play at the start
                      int seekPosition = getSeekPosition();
                      // The seek position is saved before the download is queued, so autoplay
                      // after the download can start from it.
                      cacheService.setProgress(item.uri, seekPosition);
                      // The second argument requests autoplay; a false return means the download
                      // could not be started, which is reported by a toast.
                      if (!cacheService.download(downloadUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                       Toast.LENGTH_LONG).show();
                      }
                    }
                    else { // Storage is not available
                      Toast.makeText(this, R.string.error_external_storage_not_available,
                                     Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          }
          else {
            // The cache service is not available
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

	/**
	 * Exactly one of play and pause is visible, and the buttons container gets the listener
	 * matching the visible button, so a tap does what the shown icon suggests.
	 */
	private void updatePlaybackButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while the cache service is unbound, so no download is offered then.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = cacheService.getState(uri);

		// True unless the file is queued, downloading, downloaded or playing
		return (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState
				.DOWNLOADING) & (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Loads the item at index into every episode view and re-syncs status, seek bar, menus and
	 * playback controls with both services. An index the playlist does not hold leaves the
	 * previous track shown and trackIndex unchanged.
	 */
	private void loadTrack(int index) {
		String formattedDate = "";

    if (playlist != null) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        // trackIndex changes only after the item is known to exist, so getCurrentFile() keeps
        // pointing at a real item.
        trackIndex = index;

        String title = item.title;
        String description = item.description;

        if ((item.date != null) && (item.date.length() > 0)) {
          // A parsable date becomes relative text at minute resolution with abbreviated units and
          // months; an unparsable one is shown as the raw string.
          Date pubDate = DateParser.parse(item.date);
          Date today = new Date();

          if (pubDate != null) {
            formattedDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime()
                , DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE |
                                                              DateUtils
                                                              .FORMAT_ABBREV_MONTH)
                .toString();
          }
          else {
            formattedDate = item.date;
          }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);

        if (titleText != null) {
          titleText.setText(title);
        }

        // Update "x of y"
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The count is one-based: trackIndex 2 in a playlist of 5 shows x_of_y with 3 and 5.
        if ((trackIndex != -1) && (playlist != null)) {
          String trackInfo = getString(R.string.x_of_y,
                                       Integer.valueOf((trackIndex + 1)),
                                       Integer.valueOf(playlist.size()));
          if (trackText != null) {
            trackText.setText(trackInfo);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

				if ((formattedDate != null) && (formattedDate.length() > 0)) {
          if (dateText != null) {
            dateText.setText(formattedDate);
	          dateText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (dateText != null) {
	          dateText.setVisibility(View.GONE);
          }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);

        if (descriptionText != null) {
          // A null description is replaced by no_description, so the description view is always
          // set.
          if (description == null) {
            description = getString(R.string.no_description);
          }

          descriptionText.setText(description);
        }

        TextView artistInfoText = (TextView) findViewById(R.id.artist_heading);
        View artistSeparater = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artistInfo = item.artist;

				// Show/hide artist container
        if (artistInfo.length() > 0) {
          if (artistInfoText != null) {
            artistInfoText.setVisibility(View.VISIBLE);
          }

          if (artistSeparater != null) {
            artistSeparater.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(artistInfo);
            artistText.setVisibility(View.VISIBLE);
          }
				}
        else {
          if (artistInfoText != null) {
            artistInfoText.setVisibility(View.GONE);
          }

          if (artistSeparater != null) {
            artistSeparater.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        // The status comes from the cache; the download bar stays only if this item is
        // downloading, so a running download keeps its bar.
        updateStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        // Set the total time
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));

          if (getSeekBar() != null) {
            // item.duration is in seconds and the seek bar works in milliseconds: 300 s gives a
            // max of 300000.
            seekBar.setMax(item.duration * 1000);
          }
        }
        // The bar is zeroed first so a track with no saved progress does not keep the previous
        // track's position; restoreProgress then applies any positive saved position.
        resetProgress();
        restoreProgress(item.uri);

        updateGotoItem();
        updateMenuItems();
	      // Runs after the views are filled so the buttons and blinking follow the service's state
	      // for this track.
	      syncWithService();

        getActivityTitleForAnalytics();
        // The analytics category carries the section name looked up from sectionId; the action is
        // "Show Track" and the label is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sectionId) + ")", "Show Track", title);
      }
    }
  }

  /**
   * True when both services are known and the service plays this playlist, whatever track it is
   * on.
   */
  private boolean isPlaylistActive() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService
                                                                                       .getPlaylist());
  }

  private boolean isDownloading(String uri) {
    if (cacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheState = cacheService.getState(uri);

    return (cacheState == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * Compares with the playlist's own current index, not with the service's track index as
   * isCurrentPlaying does.
   */
  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isQueuedOrDownloading(String uri) {
    if (cacheService == null) {
      return false;
    }

    CacheItem.CacheState cacheState = cacheService.getState(uri);

    return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
  }

	/**
	 * True only when the service plays this playlist and its current track index is the shown
	 * track.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist ()) && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String sourceUri) {
    // The empty-string test keeps an empty URI from counting as the current file when
    // getCurrentFile() returns "".
    return (sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentFile());
  }

	private CacheItem.CacheState getCacheState(String sourceUri) {
		return (cacheService != null) ? cacheService.getState(sourceUri) : CacheItem.CacheState.NONE;
	}

  /**
   * Pauses only when the service is on the shown track; the cache entry is marked PAUSED before
   * the PAUSE intent is sent.
   */
  private void pausePlayback() {
    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService
                                                                                     .getPlaylist()) && (audioService
                                                                                                             .currentTrackIndex == trackIndex))) {
      // Mark the current file as paused in the cache
      if (cacheService != null) {
        cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }

      startService(new Intent(AUDIO_ACTION_PAUSE, null, getApplicationContext(),
                              AudioService.class));
    }
  }

	/**
	 * Milliseconds from the seek bar, or 0 without one, which makes playback start at the
	 * beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The shown track's URI, or "" when there is no playlist or no item at trackIndex; callers
	 * compare broadcast URIs against it.
	 */
	private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        return item.uri;
      }
    }

    return "";
	}

	/**
	 * No change while the cache service is unbound.
	 */
	private void updateStatus(String sourceUri) {
		if (cacheService != null) {
			setStatusText(cacheService.getState (sourceUri));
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
	 * Only positions above 0 are applied; 0 or no entry leave the seek bar as it is, which
	 * loadTrack has already reset to 0.
	 */
	private void restoreProgress(String sourceUri) {
    if (cacheService != null) {
      int seekPosition = cacheService.getProgress(sourceUri);

      if ((seekPosition > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
      }
    }
  }

	/**
	 * The go-to item shows when the audio service is bound, a track is loaded, the service plays
	 * this playlist and the shown track is not the playlist's current one. The menu is invalidated
	 * only on a real change, avoiding needless rebuilds.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			final boolean oldVisible = gotoTrackItem.isVisible ();
			final boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive () && !isCurrentTrack ();

			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible (newVisible);
				supportInvalidateOptionsMenu ();
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * With both cache service and playlist present, download shows for a remote,
	 * not-yet-downloaded file that canDownload allows; cancel shows while it is downloading;
	 * delete shows once it is downloaded. Otherwise all three are hidden. The options menu is
	 * invalidated only if an item actually changed.
	 */
	private void updateMenuItems() {
    if ((cacheService != null) && (playlist != null)) {
      boolean menuChanged = false;
			final String filePath = getCurrentFile();
      final AudioItem item = playlist.getItem(trackIndex);

			final boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isDownloaded(filePath);

      if (downloadItem != null) {
        final boolean oldVisible = downloadItem.isVisible();
        final boolean newVisible = isDownloadable && canDownload(filePath);

        if (oldVisible != newVisible) {
          downloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        final boolean oldVisible = cancelDownloadItem.isVisible();
        final boolean newVisible = isDownloadable && isDownloading(filePath);

        if (oldVisible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (deleteItem != null) {
        final boolean oldVisible = deleteItem.isVisible();
        final boolean newVisible = cacheService.isDownloaded(getCurrentFile());

        if (oldVisible != newVisible) {
          deleteItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (menuChanged) {
        supportInvalidateOptionsMenu();
      }
    }
    else { // One of the services is not available, so hide all of the service-dependent menu items
      boolean menuChanged = false;

      if ((downloadItem != null) && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        menuChanged = true;
      }

      if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        menuChanged = true;
      }

      if ((deleteItem != null) && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        menuChanged = true;
      }

      if (menuChanged) {
        supportInvalidateOptionsMenu();
      }
    }
	}

	/**
	 * Also the only place that looks up currentTimeText, which stopBlink and the blink runnable
	 * need.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById (R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText (timeString);
		}
	}

	/**
	 * Shows pause only when the service is playing this track. For any other track, blinking stops
	 * and nothing more is applied. A stopped service goes through updatePlaybackState, which
	 * zeroes the bar, and restoreProgress then puts the saved position back.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlaybackButtons(audioService.isPlaying() && isCurrentPlaying());
			if (!isCurrentPlaying()) {
				stopBlink();
				return;
			}
			updatePlaybackState(audioService.getPlaybackState());
			if (audioService.isStopped()) {
				restoreProgress(getCurrentFile());
			}
		}
	}

	/**
	 * Sets the bar to 0 and the time text to "0:00"; the total time text is left unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

  /**
   * Maps a playback state to seek bar handling, blinking and a cache status. Playing and Stopped
   * keep a more specific cache state when there is one, Paused always shows PAUSED, and any other
   * state returns early, leaving the status text unchanged except for the buffering message.
   */
  private void updatePlaybackState(AudioService.PlaybackState newState) {
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

    if (newState == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      stopBlink();
      // For example, playing a downloaded file keeps DOWNLOADED; with no cache entry the status
      // reads PLAYING.
      cacheState = getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
    }
    else if (newState == AudioService.PlaybackState.Paused) {
      // The blinking current time signals a paused track.
      startBlink();
      cacheState = CacheItem.CacheState.PAUSED;
    }
    else if (newState == AudioService.PlaybackState.Stopped) {
      resetProgress();
      stopBlink();
      cacheState = getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
    }
    else {
      // Buffering is shown only for a remote item the cache has not downloaded, since only that
      // one waits for the network.
      if (newState == AudioService.PlaybackState.Preparing) {
        stopBlink();

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);

          if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService
              .isDownloaded(item.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }

      // The status text is left as it is for other states
      return;
    }

    setStatusText(cacheState);
  }

	/**
	 * Looks up the seek bar again because onStop clears the field. On the service's current,
	 * prepared track it shows live duration and position and starts the once-per-second updater
	 * while playing; otherwise it shows the cached position for the shown track. Does nothing
	 * while the bar is missing or the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist ()))) && (audioService.currentTrackIndex == trackIndex);

			// If the seekbar is for the current track, update and monitor progress
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself while playing, so this single post keeps
					// updates running.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			// Otherwise, just restore any previously saved progress
			else {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if ((cacheService != null) && (audioItem != null)) {
					int seekPosition = cacheService.getProgress(audioItem.uri);

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without cache data or an item only the bar is zeroed; the time text is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on every call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags count; setProgress calls from the updater and broadcasts
					// report fromUser false and are not turned into seeks.
					if (fromUser && (audioService != null)) {
						boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist (audioService.getPlaylist ()))) && (audioService.currentTrackIndex == trackIndex);

						if (isCurrentTrack) {
							// Seeks only when the service is on this track; otherwise the dragged
							// position is just stored, and startPlayback later sends it as SEEK_TO
							// via getSeekPosition.
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

      // The play button is shown unless the service is playing this very track.
      boolean playVisible = !audioService.isPlaying() || !isCurrentTrack;
			updatePlaybackButtons(!playVisible);
		}
	}

	/**
	 * Reconciles playlists on connect. An empty service playlist is replaced by this one. The same
	 * playlist is adopted from the service so both share one object and current index. A different
	 * playlist is replaced only when its state is not Preparing, Playing or Paused, so the
	 * service's ongoing playback is never taken over.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service; if get() yields null, the connection is
			// left unused and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				audioBound = true;

				updateSeekBar();

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on getCurrentIndex and getCurrentItem read the service's own
						// playlist object.
						playlist = servicePlaylist;
					}
					else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist
							.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService
							.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Update context menu options
					supportInvalidateOptionsMenu();

					// If this track is the paused current track of the service, blink the time display
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
							&& (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// With no playlist of its own, the screen takes the service's type-2 playlist
					// when it was created by this activity class or its owner name appears in this
					// class name, and shows that playlist's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						String activityClassName = Podcast30564_Episode.this.getClass().getName();
            if (activityClassName.equals(servicePlaylist.activityClassName) ||
                activityClassName.contains(servicePlaylist.ownerName)) {
              playlist = servicePlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
					}
				}
			}
		}

		// Clears only the audio service; the bind flags of onStop still decide whether to unbind.
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects the shared cache file, loads this podcast's cache file unless it is
	 * marked as loaded, then refreshes status, progress and menus for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.setCurrentFile ("audio_cache.dat");
        cacheService.loadCacheFileIfNotMarked("Podcast30564_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						// Saved progress is restored only when the service is not on this track;
						// on the current track updateSeekBar shows the live position instead.
						if (audioService == null) {
							restoreProgress(item.uri);
						}
						else if (!playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex)) {
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

  /**
   * Polls the service once a second while it is playing; a paused service gets one update but no
   * repost, so polling ends there until updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
        boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist
            (audioService.getPlaylist()) && (audioService.currentTrackIndex ==
                                             trackIndex);

        // The bar is updated only for the service's current track, but the repost below follows
        // the service's playing state alone.
        if (isCurrentTrack) {
          int position = audioService.getPosition();

          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

	// Toggles the current time display on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Visibility is applied before the flag flips, so ticks alternate invisible, visible,
		// invisible while the timer runs.
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Called when the service pauses this track, both from state broadcasts and on connect.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Nothing happens until currentTimeText has been found by setCurrentTime; when it has,
	 * stopping also forces the text visible so it is never left hidden mid-blink.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Override
	@Override
	protected void setContentView() {
		// Layout that holds the music_controls stub and the episode views looked up elsewhere.
		setContentView(R.layout.audio_episode_main);
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Wires up the controls, resolves sectionId and restores trackIndex; binding services and
    // loading the track happen in onStart, which runs after this.
    super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast30564_activity_title);

		// Inflate the episode controls
		ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource (R.layout.episode_controls);
			// View.NO_ID lets the inflated view keep the id set in its own layout.
			stub.setInflatedId (-1);
			View root = stub.inflate ();

			if (root == null) {
				stub.setVisibility (View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and container views all open the same episode context menu on long
			// press.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

    if (sectionId == -1) {
      sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast30564");
    }

		if (savedInstanceState != null) {
			// The restored index lets onStart reload the same track after recreation.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();

      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast30564_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
		}

		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Set the volume control so it will control the music when it's playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Uses the theme tint until onToolbarSwatchReady supplies a colour.
    applyToolbarColor(Color.WHITE);
  }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
      menuInfo) {
    // Builds the menu from the cache and playback state of the shown track: a remote file not yet
    // downloaded offers download, cancel, stream, pause and stop as they apply; any other file
    // offers play, pause and stop. Rewind and delete are added in both cases. Nothing is added
    // while the cache service or playlist is missing.
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((cacheService != null) && (playlist != null)) {
      AudioItem item = playlist.getItem(trackIndex);

      if ((item != null) && item.isRemote() && !cacheService.isDownloaded(
          getCurrentFile())) {

        // downloadsEnabled is a static switch; with it false no download entries are offered.
        if (downloadsEnabled && canDownload(getCurrentFile())) {
          addContextItem(menu,
                         MENUITEM_ID_DOWNLOAD_AND_PLAY,
                         R.string.audio_context_menu_download_and_play);
          addContextItem(menu,
                         MENUITEM_ID_DOWNLOAD,
                         R.string.audio_context_menu_download);
        }

        // Cancel is offered while the file is queued as well as while it downloads.
        if (isQueuedOrDownloading(getCurrentFile())) {
          addContextItem(menu, MENUITEM_ID_CANCEL_DOWNLOAD,
                         R.string.audio_context_menu_cancel_download);
        }

				CacheItem.CacheState cacheState = cacheService.getState(getCurrentFile());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem
						.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem
						.CacheState.PAUSED)) {

					addContextItem(menu, MENUITEM_ID_STREAM,
                         R.string.audio_context_menu_stream);
        }

        if (isCurrentPlaying() && audioService.isPlaying()) {
          addContextItem(menu, MENUITEM_ID_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addContextItem(menu, MENUITEM_ID_STOP, R.string.audio_context_menu_stop);
        }
      }
      else {
        if (audioService == null) {
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addContextItem(menu, MENUITEM_ID_PLAY, R.string.audio_context_menu_play);
          }
        }
        else {
          // With the service bound, play shows unless this track is playing, and pause and stop
          // show only for this track.
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addContextItem(menu, MENUITEM_ID_PLAY, R.string.audio_context_menu_play);
          }

          if (isCurrentPlaying() && audioService.isPlaying()) {
            addContextItem(menu, MENUITEM_ID_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addContextItem(menu, MENUITEM_ID_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind needs a position above 0 on the bar; a bar at the start has nothing to rewind.
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addContextItem(menu, MENUITEM_ID_REWIND, R.string.audio_context_menu_rewind);
      }

      if (cacheService.isDownloaded(getCurrentFile())) {
        addContextItem(menu, MENUITEM_ID_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater ();
		// The item references captured below are what updateMenuItems, updateGotoItem and
		// onPrepareOptionsMenu later show or hide.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem (R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // If sharing is disabled, remove the share item from the menu.  Otherwise, make sure
    // the share item always is shown in the menu.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cases that finish their work return true at once; share and preferences only build an intent
	 * and break to the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlaylistActive()) {
					// Seeks the service's current item, which may differ from the shown track; the
					// saved progress of that current item is reset as well.
					audioService.seekTo(0);

					if ((cacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
	            cacheService.setProgress(audioItem.uri, 0);
						}
          }
          // The shown bar is reset only when the shown track is the one playing, otherwise it
          // keeps the shown track's position.
          if (getSeekBar() != null && isCurrentPlaying()) {
	          seekBar.setProgress (0);
	          setCurrentTime ("0:00");
          }
        }

				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
					
				return true;

      case R.id.share:
        String content = "";

        // Falls back to the activity title when there is no playlist.
        String subject = getTitle().toString();

        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);

          if (currentItem != null) {
            String title = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String pubDate = currentItem.date;
            Date entryDate;
            boolean includeArtist = (artist != null) && (artist.length() > 0);
            boolean includeAlbum = (album != null) && (album.length() > 0);
            boolean includePubDate = (pubDate != null) && (pubDate.length() > 0);

            // Builds "title (artist, album, date) uri", leaving out empty parts: title "Ep 1" with
            // artist "A" and no album or date gives "Ep 1 (A) " followed by the URI. An unparsable
            // date is dropped.
            content = title;

            if (includeArtist || includeAlbum || includePubDate) {
              content += " (";

              if (includeArtist) {
                content += artist;

                if (includeAlbum) {
                  content += ", " + album;
                }

                if (includePubDate) {
                  entryDate = DateParser.parse(pubDate);

                  if (entryDate != null) {
                    content += ", " + DateUtils.formatDateTime(this, entryDate
                        .getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                             DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (includeAlbum) {
                content += album;

                if (includePubDate) {
                  entryDate = DateParser.parse(pubDate);

                  if (entryDate != null) {
                    content += ", " + DateUtils.formatDateTime(this, entryDate
                        .getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                             DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (includePubDate) {
                entryDate = DateParser.parse(pubDate);

                if (entryDate != null) {
                  content += DateUtils.formatDateTime(this, entryDate
                      .getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                }
              }

              content += ")";
            }

            // Add the link
            content += " " + currentItem.uri;
          }

          // With a playlist but no item at trackIndex, content is still empty, so the subject
          // becomes "".
          subject = content;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is placed inside listening_to to form the shared plain text.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
        break;

  		case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.cancel_download:
        if (cacheService != null) {
          // A cancel with the cache service unbound does nothing.
          cacheService.cancelDownload(getCurrentFile());
        }

        return true;

      case R.id.delete:
        if (cacheService != null) {
          // When the cache service is unbound, the delete is sent as a service intent carrying the
          // file's URI instead.
          cacheService.deleteCachedFile(getCurrentFile());
        }
        else {
          Intent deleteIntent = new Intent(AUDIOCACHE_ACTION_DELETE, null,
                                           getApplicationContext(), AudioCacheService.class);

          deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          startService(deleteIntent);
        }

        return true;

      case R.id.download:
        if (cacheService != null) {
          // Downloads without autoplay; the intent path below does the same when the cache service
          // is unbound.
          cacheService.download(getCurrentFile(), false);
        } else {
          Intent downloadIntent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null,
                                             getApplicationContext(),
                                             AudioCacheService.class);

          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }

        return true;

      case R.id.stop:
        // Stop is sent only when the service plays this playlist.
        if (isPlaylistActive()) {
          startService(new Intent(AUDIO_ACTION_STOP, null, getApplicationContext(),
                                  AudioService.class));
        }

        return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity (intent);
		return true;
	}

	/**
	 * Only STREAM, PLAY and a DOWNLOAD_AND_PLAY that finds its item break out of the switch and
	 * reach the play analytics event at the end; all other cases return early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
      case MENUITEM_ID_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null) {
            // A fresh request code keeps this PendingIntent from being matched with an earlier one
            // built from an equal intent.
            final int requestId = RequestCodes.next();
            PendingIntent autoPlayIntent = Podcast30564.buildPlayPendingIntent(this, playlist,
                                                                trackIndex, audioItem.title,
                                                                requestId);

            if (cacheService != null) {
              // The autoplay intent travels with the download; when the cache service is unbound
              // it goes in the DOWNLOAD intent under AUTOPLAY_INTENT with AUTOPLAY true.
              cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
            }
            else {
              Intent downloadIntent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);

              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
              downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
              downloadIntent.putExtra(AUDIO_EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
              startService(downloadIntent);
            }

            break;
          }
        }

        // Reached without an item or playlist, so nothing is downloaded and no play event is
        // logged.
        return true;

      case MENUITEM_ID_DOWNLOAD:
        if (cacheService != null) {
          cacheService.download(getCurrentFile(), false);
          return true;
        }

        Intent downloadIntent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
        startService(downloadIntent);

        return true;

      case MENUITEM_ID_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }

        return true;

      case MENUITEM_ID_STREAM:
        // Streams regardless of the default play mode.
        startPlayback(PlayerType.STREAM);
        break;

      case MENUITEM_ID_PLAY:
        startPlayback(playerType);
        break;

      case MENUITEM_ID_PAUSE:
        // Pause is sent only when the service is on the shown track.
        if (isCurrentPlaying()) {
          pausePlayback();
        }

        return true;

      case MENUITEM_ID_STOP:
        if (isPlaylistActive()) {
          startService(new Intent(AUDIO_ACTION_STOP, null, getApplicationContext(),
                                  AudioService.class));
        }

        return true;

      case MENUITEM_ID_REWIND:
        if (isPlaylistActive()) {
          audioService.seekTo(0);

          if ((cacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress(audioItem.uri, 0);
            }
          }
          if ((getSeekBar() != null) && isCurrentPlaying()) {
	          seekBar.setProgress (0);
	          setCurrentTime ("0:00");
          }
        }

        return true;

      case MENUITEM_ID_DELETE:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFile());
          return true;
        }

        Intent deleteIntent = new Intent(AUDIOCACHE_ACTION_DELETE, null,
                                         getApplicationContext(), AudioCacheService.class);

        deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
        startService(deleteIntent);

        return true;

			default:
				return super.onContextItemSelected(item);
		}

    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast30564");

    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes every item before display. Go-to shows when the service plays this playlist
		// and its current index is a different valid track; download, cancel and delete follow the
		// same rules as the context menu, all hidden when downloads are disabled or a service or
		// the playlist is missing.
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean validPlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				int currentIndex = playlist.getCurrentIndex ();

				gotoTrackItem.setVisible(validPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else {
				gotoTrackItem.setVisible(false);
			}
    }

	  if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
      String filePath = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isDownloaded(filePath);

      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadable && canDownload(filePath));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filePath));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
      }
    }
    else {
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

	@Override
	public void onBackPressed() {
		// finish() is called before the default handling, so the activity closes even if the base
		// class would navigate elsewhere.
		finish();

		super.onBackPressed();
	}

	// Lifecycle
	@Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

			Playlist newPlaylist = Podcast30564_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
        playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
  public void onDestroy() {
    if (blinkTimer != null) {
      // The blink timer is stopped so it no longer changes the destroyed view.
      blinkTimer.stop();
    }
    super.onDestroy();
  }

	@Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
	  // Read back in onCreate so the track survives recreation.
	  outState.putInt ("Track", trackIndex);
  }

	@Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

	@Override
  public void onStart() {
    super.onStart();

		if (playlist == null) {
			playlist = Podcast30564_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int trackIndex;
			// A track already known (restored or loaded earlier) wins over the intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else {
        Intent intent = getIntent();
        if (intent != null) {
          trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start so a changed preference applies when returning to the screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;

			// The audio service is only bound here, not started; startAudioService starts it when
			// playback is requested.
			final Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(),
																						AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			final Intent cacheStartIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound so it keeps running after onStop
			// unbinds it.
			startService(cacheStartIntent);
			bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (cacheService != null)) {
			cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadCacheFileIfNotMarked("Podcast30564_cache.dat");
    }

		if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new Podcast30564_Episode.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

    if (fileDownloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new Podcast30564_Episode.FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
    }

    if (cacheReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new Podcast30564_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
    }

		// Does nothing until the audio service connects; onServiceConnected calls it again then.
		updateSeekBar();
  }

	@Override
  public void onResume() {
		super.onResume ();
  }

	@Override
  public void onPause() {
		super.onPause ();
  }

	@Override
  public void onStop() {
    // Saves the cache, releases both bindings, including pending ones, and unregisters the
    // receivers, each reference cleared so onStart sets it up again.
    super.onStop();

    // Make sure the cache is saved
    AudioCacheService.requestSaveCache(this, cacheService);

		if (audioBound || audioBindPending) {
			unbindService (audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending) {
			unbindService (cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

    if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
    }

    if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
    }

		// Cleared so the next start looks the views up again.
		statusText = null;
		seekBar = null;
  }

	@Override
	protected void onToolbarSwatchReady(int bestSwatchRgb, int bestSwatchTitleTextColor) {
		if (bestSwatchRgb != Color.WHITE) {
			toolbarColor = bestSwatchRgb;

			LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout descriptionHeader = (LinearLayout) findViewById (R.id.episode_header);
			if (descriptionHeader != null) {
				descriptionHeader.setBackgroundColor(toolbarColor);
			}
		}

    applyToolbarColor(bestSwatchTitleTextColor);
	}
}
