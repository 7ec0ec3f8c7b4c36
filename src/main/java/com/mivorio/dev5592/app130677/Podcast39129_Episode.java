/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, delete and share it. Two bound services drive the screen: the audio
 * service plays tracks and reports playback state and position, and the cache service keeps a
 * per-URI download state and saved position. onStart binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds the services and unregisters the receivers.
 * Each receiver drops events whose URI differs from getCurrentUri, then refreshes the status text,
 * seek bar, play/pause buttons and menu items. The playlist and trackIndex fields together select
 * the episode, and most helpers do nothing or return empty values while either is unset.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode, built on MivorioActivity, whose hooks for analytics, parent
 * navigation, toolbar and window colour are overridden below.
 */
public class Podcast39129_Episode extends MivorioActivity {

  @Override
  protected String getActivityTitleForAnalytics() {
    // Reported as the screen title for analytics and reused as the toolbar title in onCreate.
    return getString(R.string.Podcast39129_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Ids for context menu items, matched in onContextItemSelected; they must stay distinct because
   * addMenuItem uses findItem(id) to skip an item that is already present.
   */
  private final static int MENU_DOWNLOAD_AND_PLAY = 11;
  private final static int MENU_DOWNLOAD = 12;
  private final static int MENU_CANCEL_DOWNLOAD = 13;
  private final static int MENU_STREAM = 14;
  private final static int MENU_PLAY = 15;
  private final static int MENU_PAUSE = 16;
  private final static int MENU_STOP = 17;
  private final static int MENU_REWIND = 18;
  private final static int MENU_DELETE = 19;

  // Player type used by the audio service for podcast playback
  private final static int PLAYER_TYPE_PODCAST = 2;

  /**
   * Static and never reassigned in this class; read by onCreateContextMenu and
   * onPrepareOptionsMenu before they offer download items.
   */
  private static boolean downloadsEnabled = true;

  /**
   * One checker shared by every instance of this screen, because the field is static;
   * isParentReachable asks it about this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
      // Delegates to the shared checker, passing this activity and the fixed key as written.
      return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
      return true;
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
   * Listens for downloader broadcasts about this episode's URI: byte progress, cancellation and
   * errors. It updates the status line, the download progress bar and the options menu.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        // The URI check uses a non-empty extra, so when no episode is shown (getCurrentUri returns
        // "") no event can match.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
          // A known size shows an "x of y" message and a determinate bar. A missing or zero
          // TOTAL_BYTES extra gives total 0, which shows only the bytes received so far and leaves
          // the bar alone.
          if (total > 0) {
            String status = TimeFormatter.formatProgress(context, progress, total,
                context.getString(R.string.downloading_x_of_y_bytesize));
            showStatusMessage(status);

            // Update download progress bar
            int value = TimeFormatter.toProgressUnits(progress);
            // Progress and total both go through the same conversion, so value and max stay on one
            // scale and the bar's fill follows progress over total.
            int max = TimeFormatter.toProgressUnits(total);
            // The bar is looked up lazily and cached in the field, so later events skip
            // findViewById.
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(max);
              downloadProgress.setProgress(value);
              // The bar hides itself once the value reaches max; for example, 100 units of 100
              // sets it GONE, while 40 of 100 keeps it VISIBLE.
              downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
            }
          } else {
            String status = TimeFormatter.formatBytes(context, progress,
                context.getString(R.string.downloading_x_bytesize));
            showStatusMessage(status);
          }
          // Download state affects which of download, cancel and delete are visible, so the menu
          // is refreshed after every matching event.
          updateMenuItems();
        }
      } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          // A cancelled download shows the CANCELLED description and removes the bar, since no
          // further progress will arrive.
          showStatus(CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
          // A non-empty message from the downloader is shown through the error_message format;
          // with no message the generic ERROR state description is shown instead.
          if (error != null && error.length() > 0) {
            String status = context.getString(R.string.error_message, error);
            showStatusMessage(status);
          } else {
            showStatus(CacheState.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Listens for cache service broadcasts: cache file loaded, download started, finished, already
   * cached, deleted, cancelled, failed, and per-file status changes. Matching events refresh the
   * status and menu, and a finished download is written back into the cache.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        if (filename != null) {
          // Only the two cache files that onStart and cacheConnection load trigger a menu refresh;
          // loads of other files are ignored.
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast39129_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        // A download that has just started only changes which menu items apply, so nothing else is
        // redrawn.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          // The progress bar is hidden for both a fresh download and a file that was already
          // cached, because neither sends further progress.
          hideDownloadProgress();
          updateMenuItems();

          // Save the downloaded state, along with the playback position if the service knows it.
          showStatus(CacheState.DOWNLOADED);
          // Stores the downloaded state. While the audio service is on this track, its current
          // position goes in as well. Otherwise position stays -1 and only the state is written
          // by this call.
          if (audioCacheService != null && playlist != null) {
            // -1 stands for "position unknown" and selects the state-only write further down.
            int position = -1;

            // isPlaylistActive checks audioService for null first, so audioService is only read
            // here while it is bound. The service's position is used only when it is on this
            // playlist and this track; otherwise it belongs to another item.
            if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
              position = audioService.getPosition();
            }

            if (position != -1) {
              audioCacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
            } else {
              audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          showStatusMessage(context.getString(R.string.status_deleted));
          // The deleted message stays for 4500 ms. After that the status is worked out again from
          // playback state, or from the cache state when nothing is playing or paused.
          if (handler != null) {
            handler.postDelayed( new Runnable() {
              public void run() {
                // The runnable runs after a delay, during which onStop may have cleared either
                // service field, so each service is checked again before use.
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    showStatus(CacheState.PLAYING);
                  } else if (audioService.isPaused()){
                    showStatus(CacheState.PAUSED);
                  } else {
                    if (audioCacheService != null) {
                      showStatus(audioCacheService.getState(getCurrentUri()));
                    }
                  }
                } else {
                  if (audioCacheService != null) {
                    showStatus(audioCacheService.getState(getCurrentUri()));
                  }
                }
                updateMenuItems();
              }}, 4500);
          }
          // The toast uses the activity as its context, so it appears over this screen.
          Toast.makeText(Podcast39129_Episode.this,
                         context.getString(R.string.downloaded_file_deleted),
                         Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          // A cancel reported by the cache service leaves the progress bar as it is; only the
          // status and menu change.
          showStatus(CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
          // Same rule as the downloader receiver: a non-empty message is shown formatted,
          // otherwise the ERROR state description.
          if (error != null && error.length() > 0) {
            String status = context.getString(R.string.error_message, error);
            showStatusMessage(status);
          } else {
            showStatus(CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // Status changes carry the file in the FILE extra rather than FROM_URI, but the same
        // non-empty, current-URI match applies.
        String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
          String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
          if (status != null) {
            // Enum.valueOf throws IllegalArgumentException when the string is not the name of a
            // CacheState constant, so the sender must send exact constant names.
            CacheState newState = CacheState.valueOf(status);
            showStatus(newState);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Listens for audio service broadcasts: playback state changes, position ticks, track changes
   * and errors. It updates the buttons, seek bar, blinking time and status only while the service
   * is on this screen's track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

        // The event is treated as "not ours" when any of these holds: another player type, no
        // playlist, no item, the playlist's current index is not this track, or the item differs
        // from the playlist's current item. In that case the controls return to idle and the state
        // string is not parsed.
        if (playerType != PLAYER_TYPE_PODCAST ||
            playlist == null || currentItem == null ||
            playlist.getCurrentIndex() != trackIndex ||
            !currentItem.isSameAs(playlist.getCurrentItem())) {
          resetSeekBar();
          updatePlayButtons(false);
          stopBlinking();
        } else {
          // Only reached when the broadcast concerns this track; the STATE extra must name a
          // PlaybackState constant for valueOf to succeed.
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

          // Pause is shown only while Playing; every other state shows Play.
          updatePlayButtons(newState == AudioService.PlaybackState.Playing);
          if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // The cache state wins when it has one. For example, a cached DOWNLOADED file shows
            // "downloaded" while playing; NONE falls back to PLAYING.
            showStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
          } else if (newState == AudioService.PlaybackState.Paused) {
            // While paused the current time label blinks, which the blinker does by toggling its
            // visibility.
            startBlinking();
            showStatus(CacheState.PAUSED);
          } else if (newState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
          } else if (newState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            // Buffering is only shown for remote items that are not in the cache; local or cached
            // items keep their previous status text while preparing.
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isRemote() &&
                    (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                  showStatusMessage(getString(R.string.buffering));
                }
              }
            }
          } else {
            // Any other playback state ends handling here, so the goto-track item is not
            // refreshed.
            return;
          }

          // Parses the state string again; only Playing refreshes the goto-current-track menu
          // item.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        // Position ticks count only for this screen's file. The position also goes into the cache,
        // so restoreProgress can resume from it later.
        if (isCurrentFile(filename)) {
          int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
          // getSeekBar looks the view up if needed and stores it in seekBar, so the next line can
          // use the field directly.
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            // Positions are in milliseconds, matching the seek bar's max set from the duration
            // times 1000.
            setCurrentTime(TimeFormatter.formatMillis(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(filename, position);
          }
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now-playing text is not shown on this screen.
      } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
        // The local trackIndex shadows the field, so the comparison uses the qualified
        // Podcast39129_Episode.this.trackIndex.
        int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
        // The screen follows the service to a new track only when the service is on this playlist
        // with the podcast player type.
        if (trackIndex != Podcast39129_Episode.this.trackIndex && isPlaylistActive() &&
            audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
          showTrack(trackIndex);
        }
      } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
        // Errors carry no URI check here; any error while the service is bound shows the ERROR
        // state.
        if (audioService != null) {
          showStatus(CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Returns the cache's state for the URI unless that is NONE or the cache is unbound, in which
   * case defaultState is returned. For example, DOWNLOADED stays DOWNLOADED, while NONE with
   * default STOPPED gives STOPPED.
   */
  private CacheState resolveStatus(String uri, CacheState defaultState) {
    CacheState status = (audioCacheService != null ?
        audioCacheService.getState(uri) : CacheState.NONE);
    return status != CacheState.NONE ? status : defaultState;
  }

  /**
   * STOPPED and READY clear the status line; every other state shows its description. The TextView
   * is looked up again when null, which happens after onStop clears statusText.
   */
  private void showStatus(CacheState cacheState) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
        statusText.setText(cacheState.getDescription(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Shows a raw message rather than a state description, using the same lazy lookup as showStatus.
   */
  private void showStatusMessage(String status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      statusText.setText(status);
    }
  }

  /**
   * Hides the download bar if the layout has one; it is made visible again only by progress
   * events.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the elapsed time label, caching the view on first use; if the layout lacks it, the call
   * does nothing.
   */
  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * Sets the total duration label, with the same lazy lookup as setCurrentTime.
   */
  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * A colour of -1 means "no specific colour": the toolbar theme attribute is resolved and its
   * colour used. If that attribute does not resolve (0), iconColor keeps its previous value. The
   * chosen iconColor then tints the play and pause icons and the five text views.
   */
  private void applyColorScheme(int color) {
    // If we got a specific color, then use it for the icons.
    // Otherwise, use the theme color for the icons.
    if (color == -1) {
      int swatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (swatch != 0) {
        color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, swatch));
        iconColor = color;
      }
    } else {
      iconColor = color;
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps the drawable's shape and alpha but replaces its colours with iconColor.
      playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentText = (TextView) findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(iconColor);
    }

    TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(iconColor);
    }

    TextView timeText = (TextView) findViewById(R.id.time_total);
    if (timeText != null) {
      timeText.setTextColor(iconColor);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(iconColor);
    }

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(iconColor);
    }
  }

  /**
   * Package-private and -1 until onCreate looks it up; it names the podcast in analytics events.
   */
  int podcastIndex = -1;
  /**
   * -1 means no episode is shown. showTrack sets it only when the playlist has an item at the
   * index, and it is saved across recreation under STATE_TRACK.
   */
  private int trackIndex = -1;
  /**
   * Comes from Podcast39129_PlaylistManager, or is replaced by the audio service's instance when
   * both hold the same playlist.
   */
  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Created with the activity on the main thread, so delayed runnables posted to it run on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * View references filled lazily by their helpers; onStop clears seekBar and statusText so they
   * are looked up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
   * checks them first.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private boolean shareEnabled = true;

  private ProgressBar downloadProgress;
  /**
   * Flipped on each blinker tick to alternate the time label between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Each service has two flags: "requested" is set when bindService is called, and "bound" once
   * the connection delivers the service. onStop unbinds when either is set, so a pending bind is
   * released too.
   */
  private boolean audioServiceBound;
  private boolean audioBindRequested;
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  /**
   * Receivers are non-null only while registered; onStart registers each one only when it is null,
   * so repeated starts do not register twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;

  /**
   * Bundle key for trackIndex, written in onSaveInstanceState and read in onCreate.
   */
  private static final String STATE_TRACK = "Track";

  /**
   * Default tint until applyColorScheme assigns a colour.
   */
  private int iconColor = -536870913;
  private int toolbarColor;

  /**
   * Default mode for the play button; onStart replaces it with the preference each time the screen
   * starts.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  @Override
  protected void setContentView() {
    // Supplies the layout that onCreate's findViewById calls and the ViewStub rely on.
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtained before onStart registers any receiver with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast39129_activity_title);

    // The ViewStub is replaced by the episode controls layout. NO_ID leaves the inflated root with
    // its own id rather than assigning a new one.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.episode_controls);
      controls.setInflatedId(View.NO_ID);
      View inflatedControls = controls.inflate();
      if (inflatedControls == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Play and pause get their click listeners and are registered for the context menu, so a long
    // press opens the menu built in onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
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
    // The container around the buttons also opens the context menu; updatePlayButtons gives it a
    // click listener later.
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Looked up once; the index feeds the activity name in the analytics label.
    if (podcastIndex == -1) {
      podcastIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast39129");
    }

    if (savedInstanceState != null) {
      // The restored index is shown by onStart, which fetches the playlist and calls showTrack
      // while trackIndex is not -1.
      trackIndex = savedInstanceState.getInt(STATE_TRACK);
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast39129_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    // Load the ad
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Volume keys control media playback
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 tints icons and text with the toolbar theme colour until onToolbarSwatchReady supplies a
    // real one.
    applyColorScheme(-1);
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer so no further toggles run on a destroyed screen.
    blinker.stop();
    super.onDestroy();
  }

  /**
   * A reused instance takes the manager's current playlist when one exists and shows the requested
   * track. An intent without TRACK_INDEX keeps the episode already shown.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist activePlaylist = Podcast39129_PlaylistManager.getCurrentPlaylist();
      if (activePlaylist != null) {
        playlist = activePlaylist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the banner again when the base class signals a delayed ad load.
    super.onDelayedAdLoad();

    // Load the ad
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Shows the cache's state for the file; does nothing while the cache service is unbound.
   */
  private void updateStatusFromCache(String filename) {
    if (audioCacheService != null) {
      CacheState cacheState = audioCacheService.getState(filename);
      showStatus(cacheState);
    }
  }

  /**
   * Exactly one of play and pause is visible, and the container's click does the matching action.
   * For example, showPause true shows pause and makes a click on the container pause playback.
   */
  private void updatePlayButtons(boolean showPause) {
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
      buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The service is started so it outlives the binding, then bound once. If it is already bound,
   * the seek bar is refreshed now; otherwise audioConnection refreshes it on connect.
   */
  private void startAudioService(Intent intent) {
    startService(intent);

    if (!audioServiceBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Acts only when the service is on this playlist and track. PAUSED is written to the cache
   * before the PAUSE intent, so the cache holds it before any broadcast arrives.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null && isCurrentPlaying()) {
      if (audioCacheService != null) {
        audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * Recomputes visibility of download, cancel and delete, and invalidates the menu only when one
   * of them actually changed. For example, a remote file with cache state NONE shows download and
   * hides cancel and delete.
   */
  private void updateMenuItems() {
    boolean updated = false;

    if (audioCacheService != null && playlist != null) {
      String filename = getCurrentUri();

      AudioItem audioItem = playlist.getItem(trackIndex);
      // This local boolean shadows the isDownloadable method name: it means "remote and not yet
      // cached", and is combined with the method's state check below.
      final boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
          !audioCacheService.isDownloaded(filename);

      if (downloadItem != null) {
        boolean showDownloadItem = isDownloadable && isDownloadable(filename);
        if (downloadItem.isVisible() != showDownloadItem) {
          downloadItem.setVisible(showDownloadItem);
          updated = true;
        }
      }
      if (cancelDownloadItem != null) {
        // Here only the DOWNLOADING state shows the cancel item; QUEUED does not.
        boolean showCancelDownloadItem = isDownloadable && isDownloading(filename);
        if (cancelDownloadItem.isVisible() != showCancelDownloadItem) {
          cancelDownloadItem.setVisible(showCancelDownloadItem);
          updated = true;
        }
      }
      if (deleteItem != null) {
        // Delete depends only on whether the file is cached, whether or not the item is remote.
        boolean showDeleteItem = audioCacheService.isDownloaded(getCurrentUri());
        if (deleteItem.isVisible() != showDeleteItem) {
          deleteItem.setVisible(showDeleteItem);
          updated = true;
        }
      }
    } else {
      // Without the cache service or a playlist, all three download-related items are hidden.
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          updated = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          updated = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          updated = true;
        }
      }
    }

    if (updated) {
      // Rebuilds the options menu so onPrepareOptionsMenu applies the new visibility.
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Fills the screen for the item at position. If getItem returns null, nothing changes, including
   * trackIndex. Afterwards it syncs status, seek bar, menu items and buttons with the services.
   */
  private void showTrack(int position) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        trackIndex = position;

        String title = item.title;
        String fileUri = item.uri;
        String description = item.description;
        String date = item.date;
        // A date that parses is shown relative to now at minute resolution; one that DateParser
        // cannot parse is shown as the raw string.
        boolean hasDate = date != null && date.length() > 0;
        String dateString = "";
        if (hasDate) {
          Date dateDate = DateParser.parse(date);
          Date now = new Date();
          if (dateDate != null) {
            dateString = DateUtils.getRelativeTimeSpanString(dateDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateString = date;
          }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The label is 1-based: trackIndex 0 in a 12-item playlist gives arguments 1 and 12.
          String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackTextView != null) {
            trackTextView.setText(text);
            trackTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
          }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
          if (dateTextView != null) {
            dateTextView.setText(dateString);
            dateTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // Only a null description is replaced with the placeholder; an empty string is shown as
          // empty.
          if (description == null) {
            description = getString(R.string.no_description);
          }
          descriptionView.setText(description);
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artistText = item.artist;
        // The artist heading, divider line and text are shown or hidden together, depending on
        // whether the artist is non-empty.
        if (artistText != null && artistText.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artistText);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        updateStatusFromCache(fileUri);

        // A download may have finished while the user was away, so hide the
        // progress bar unless the file is still downloading.
        if (getCacheStatus(fileUri) != CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        // Duration is in seconds while the seek bar works in milliseconds; for example, 1800 s
        // gives max 1,800,000. Values above 2,147,483 s would overflow int. With no duration, the
        // previous max and total stay.
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        // The saved position applies only when positive, so a fresh episode starts at zero.
        resetSeekBar();
        restoreProgress(fileUri);

        // Both refreshes depend on trackIndex, which was updated above.
        updateGotoTrackItem();
        updateMenuItems();

        // Sync the state of the buttons to the current playlist.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The category names the podcast through podcastIndex; the label is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")",
            "Show Track", title);
      }
    }
  }

  // Start playing currently selected episode in the given playback mode
  private void playEpisode(PlayerType mode) {
    // Does nothing without a playlist or when trackIndex is not a valid index in it.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        // The service is switched to this playlist before PLAY, so the TRACK_INDEX extra refers to
        // this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_PODCAST;
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Three cases: local files and assets play at once; remote items that are not live streams
        // play from the cache, stream, or download and then play, depending on cache state and
        // mode; other items get no action here.
        if (item.isLocalFile() || item.isAsset()) {
          // Local or empty items are handed straight to the audio service
          Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
          // The seek bar's position in milliseconds becomes SEEK_TO and is saved as the file's
          // progress, so playback resumes where the bar shows.
          int seekTo = getSeekPosition();
          intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekTo);
          }
          showStatus(CacheState.PLAYING);
          startAudioService(intent);
        } else if (!item.isLiveStream() && item.isRemote()) {
          if (audioCacheService != null) {
            if (audioCacheService.isDownloaded(item.uri)) {
              // If the file has been downloaded play it from there
              Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
              int seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(item.uri, seekTo);
              // A cached file shows STREAMING when the service is already streaming this same
              // file, and PLAYING otherwise.
              CacheState status = (audioService != null &&
                  isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isStreaming() ?
                  CacheState.STREAMING : CacheState.PLAYING);
              showStatus(status);
              startAudioService(intent);
            } else if (mode == PlayerType.STREAM) {
              // If we are to stream the file, hand it to the audio service to handle
              Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
              int seekTo = getSeekPosition();
              intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(item.uri, seekTo);
              // The inverse for streaming: PLAYING when the service is already playing this file
              // locally, STREAMING otherwise.
              CacheState status = (audioService != null &&
                  isCurrentFile(audioService.getCurrentItem().uri) &&
                  audioService.isPlayingLocalFile() ?
                  CacheState.PLAYING : CacheState.STREAMING);
              showStatus(status);
              startAudioService(intent);
            } else {
              // Download and play it
              if (isDownloadable(item.uri)) {
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                  // Make sure external storage is mounted before attempting a download
                  if (StorageUtils.isExternalStorageAvailable()) {
                    // Record current progress and download file
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // The return value reports whether the download began; false shows an error
                    // toast.
                    boolean started = audioCacheService.download(filename, true);
                    if (!started) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            // Without a bound cache service, a remote item can be neither checked nor downloaded,
            // so only a toast is shown.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * An empty or null name never matches, and neither does anything while no episode is shown,
   * since getCurrentUri then returns "".
   */
  private boolean isCurrentFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentUri());
  }

  /**
   * Returns the current item's URI, or "" when there is no playlist or no item at trackIndex.
   */
  private String getCurrentUri() {
    String fileUri = "";
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        fileUri = item.uri;
      }
    }
    return fileUri;
  }

  /**
   * The goto-current-track item is visible when the service is bound, a track is chosen, this
   * playlist is active, and the playlist's current index is a different track. The menu is
   * invalidated only when visibility flips.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean currentVisible = gotoTrackItem.isVisible();
      boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
          !isCurrentTrack());

      if (currentVisible != visible) {
        gotoTrackItem.setVisible(visible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * True for QUEUED or DOWNLOADING. The context menu and onPrepareOptionsMenu use it for the
   * cancel item; false when the cache is unbound.
   */
  private boolean isDownloadPending(String filename) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState state = audioCacheService.getState(filename);
    return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
  }

  /**
   * Narrower than isDownloadPending: only an active DOWNLOADING state counts.
   */
  private boolean isDownloading(String filename) {
    if (audioCacheService == null) {
      return false;
    }

    return audioCacheService.getState(filename) == CacheState.DOWNLOADING;
  }

  /**
   * The seek bar's position in milliseconds, or 0 when the layout has no seek bar.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }

    return 0;
  }

  /**
   * Created once as a field and reused by updatePlayButtons for the play button and the container.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Uses the preferred mode loaded in onStart, so a tap may stream or download depending on
      // that setting.
      playEpisode(playerMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast39129");
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // pausePlayback itself checks that this track is the one playing.
      pausePlayback();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        if (playlist != null) {
          // The local trackIndex is the playlist's current index, not this screen's; -1 means
          // nothing is current and shows a toast.
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            showTrack(trackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      }

      case R.id.download: {
        if (audioCacheService != null) {
          // When the cache service is bound it is called directly; otherwise an intent starts the
          // service with the URI and autoplay off, so the request works before binding completes.
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }

      case R.id.delete: {
        if (audioCacheService != null) {
          // Deletion follows the same direct-call or start-intent pattern; the DELETED broadcast
          // then updates the screen.
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      }

      case R.id.cancel_download: {
        // Does nothing while the cache service is unbound.
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }

      case R.id.share: {
        // The activity title is the fallback share text when there is no playlist.
        String title = getTitle().toString();
        if (playlist != null) {
          String shareText = "";
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String episodeTitle = audioItem.title;
            String author = audioItem.artist;
            boolean hasAuthor = author != null && author.length() > 0;
            String network = audioItem.album;
            boolean hasNetwork = network != null && network.length() > 0;
            String date = audioItem.date;
            boolean hasDate = date != null && date.length() > 0;

            // The suffix lists author, network and date in that order, separated by commas. With
            // only a network it reads "Title (Network) uri". A date that fails to parse is left
            // out.
            if (hasAuthor || hasNetwork || hasDate) {
              episodeTitle += " (";
              if (hasAuthor) {
                episodeTitle += author;
                if (hasNetwork) {
                  episodeTitle += ", " + network;
                }
                if (hasDate) {
                  Date dateDate = DateParser.parse(date);
                  if (dateDate != null) {
                    episodeTitle += ", " + DateUtils.formatDateTime(this, dateDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }

              } else if (hasNetwork) {
                episodeTitle += network;

                if (hasDate) {
                  Date dateDate = DateParser.parse(date);
                  if (dateDate != null) {
                    episodeTitle += ", " + DateUtils.formatDateTime(this, dateDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date dateDate = DateParser.parse(date);
                if (dateDate != null) {
                  episodeTitle += DateUtils.formatDateTime(this, dateDate.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              episodeTitle += ")";
            }
            shareText = episodeTitle + " " + audioItem.uri;
          }
          title = shareText;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text is wrapped in the listening_to string before being sent as plain text.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);

        return true;
      }

      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      }

      case R.id.rewind: {
        // Rewind seeks the service to 0 and saves progress 0 for the playlist's current item. The
        // seek bar is reset only when this screen shows the track being played.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }

      case R.id.stop: {
        // STOP is sent only when the service is on this playlist.
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Compares with the playlist's current index, whereas isCurrentPlaying compares with the
   * service's currentTrackIndex.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whatever its
   * playback state.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds the long-press menu from the current state. One branch covers a remote episode that is
   * not cached, another covers local or cached episodes. Rewind and delete can be added in either
   * case.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null && audioItem.isRemote() &&
          !audioCacheService.isDownloaded(getCurrentUri())) {

        // Download options appear only when downloads are enabled and the cache state allows a new
        // download.
        if (downloadsEnabled && isDownloadable(getCurrentUri())) {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isDownloadPending(getCurrentUri())) {
          addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        // Get current file status
        String filename = getCurrentUri();
        boolean canStream = false;
        if (audioCacheService != null) {
          CacheState status = audioCacheService.getState(filename);
          // Streaming is offered only when the file is not already streaming, downloading, cached,
          // playing or paused; states such as NONE, QUEUED or ERROR allow it.
          canStream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
              status != CacheState.DOWNLOADED &&
              status != CacheState.PLAYING && status != CacheState.PAUSED);
        }
        if (canStream) {
          addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        if (isCurrentPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        if (audioService == null) {
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          // Play is offered unless this track is the one currently playing.
          if (!isCurrentPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }

          if (isCurrentPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          // Stop is offered while this track is playing or paused.
          if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind appears only once the seek bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
      }

      // Delete appears for any cached file, whichever branch built the rest of the menu.
      if (audioCacheService.isDownloaded(getCurrentUri())) {
        addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Returns true for the ids added by onCreateContextMenu; any other item goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Request code for the auto-play intent
            int requestCode = RequestCodes.next();
            PendingIntent autoPlayIntent = Podcast39129.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (audioCacheService != null) {
              // The pending intent is handed over so the file can be played when the download
              // ends.
              audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast39129");
          }
        }
        handled = true;
        break;
      }

      case MENU_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
          startService(intent);
        }
        handled = true;
        break;
      }

      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        handled = true;
        break;
      }

      case MENU_STREAM: {
        playEpisode(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast39129");
        handled = true;
        break;
      }

      case MENU_PLAY: {
        playEpisode(playerMode);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast39129");
        handled = true;
        break;
      }

      case MENU_PAUSE: {
        // Checked here and again inside pausePlayback.
        if (isCurrentPlaying()) {
          pausePlayback();
        }
        handled = true;
        break;
      }

      case MENU_STOP: {
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        handled = true;
        break;
      }

      case MENU_REWIND: {
        // Same steps as the options-menu rewind: seek to 0, save progress 0, and reset the bar
        // only when this track is playing.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        handled = true;
        break;
      }

      case MENU_DELETE: {
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        handled = true;
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Adds the item only if the id is not already in the menu, so repeated calls for one id leave a
   * single entry.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    MenuItem item = menu.findItem(id);
    if (item == null) {
      menu.add(Menu.NONE, id, Menu.NONE, titleId);
    }
  }

  /**
   * Inflates the options menu and keeps references to the items that the updaters toggle. When
   * sharing is enabled, share is always shown as an action with its icon; otherwise it is removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto is visible only when this screen and the service share the playlist, and its current
    // index is set and differs from this track.
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Same rules as updateMenuItems, except that cancel also shows while a download is QUEUED and
    // that the enabled-downloads flag is checked.
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String filename = getCurrentUri();

      AudioItem audioItem = playlist.getItem(trackIndex);
      final boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
          !audioCacheService.isDownloaded(filename);

      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadable && isDownloadable(filename));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(filename));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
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

  @Override
  public void onPause() {
    super.onPause();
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
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Saved after the superclass so onCreate can read it back under STATE_TRACK.
    savedInstanceState.putInt(STATE_TRACK, trackIndex);
  }

  /**
   * Runs in this order: fetch the playlist, show the track from the field or the intent, load the
   * play mode, bind the audio service, start and bind the cache service or reload its files,
   * register the receivers, then refresh the seek bar. The service callbacks refresh the screen
   * again once they connect.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast39129_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }
    // Read on every start, so a change made in the preferences screen takes effect on return.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the AudioService if not bound or already binding.
    if (!audioServiceBound && !audioBindRequested) {
      audioBindRequested = true;
      // The bind intent carries the START action and the podcast player type. Unlike the cache
      // service, this service is only bound here, not started.
      Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Start and bind the AudioCacheService if not bound or already binding; otherwise
    // make sure the cache files are loaded.
    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // BIND_IMPORTANT asks Android to treat the cache service as important as this client.
      bindService(intent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      // When the cache service is still bound, the files are reloaded instead of binding again.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadCacheFileIfNotMarked("Podcast39129_cache.dat");
    }

    // Register to receive audio service events so the status can be updated in real time
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within this
        // app reach the receiver.
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // Register to receive download events so the status can be updated in real time
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();

      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }
    // Register to receive cache events so the status can be updated in real time
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();

      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    // With no bound service, only the seek bar lookup happens; the service callback calls it again
    // on connect.
    updateSeekBar();
  }

  /**
   * Saves the cache, unbinds both services and clears their flags so onStart binds again, and
   * unregisters the receivers, nulling them so onStart registers again. The cached seek bar and
   * status views are dropped as well.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Passes the service field as it is, which may be null if the cache service never connected.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    // Unbind from the services
    if (audioServiceBound || audioBindRequested) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindRequested = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Cleared so the next lookup finds the views again after the screen restarts.
    statusText = null;
    seekBar = null;
  }

  /**
   * A colour of -1 leaves the backgrounds alone; otherwise the controls and header take the
   * toolbar colour. textColor then tints icons and text, and -1 falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (headerLayout != null) {
        headerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorScheme(textColor);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Receives the service through the binder's reference, which can come back null. In that
      // case the method returns before setting audioServiceBound.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService == null) {
        return;
      }

      audioServiceBound = true;
      updateSeekBar();

      // Reconciles playlists: an empty service takes this playlist; the same playlist means this
      // screen adopts the service's instance; a different playlist is replaced only when it is not
      // preparing, playing or paused.
      if (playlist != null) {
        // Compare the service's playlist to the one this activity was created to play.
        Playlist activePlaylist = audioService.getPlaylist();

        if (activePlaylist == null || activePlaylist.size() == 0) {
          // No playlist loaded in the service, so load ours.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_PODCAST;

        } else if (playlist.isSamePlaylist(activePlaylist)) {
          // The same playlist is already loaded in the service, so use the service's copy.
          playlist = activePlaylist;

        } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                   activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                   activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
          // A different playlist is loaded but not preparing, playing or paused, so switch
          // to this podcast's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_PODCAST;
        }
        // The goto item depends on which playlist won, so the menu is rebuilt.
        supportInvalidateOptionsMenu();

        if (audioService != null) {
          // A paused service on this track and item starts the blinking time label straight away,
          // matching what the state receiver does for Paused.
          if (playlist.getCurrentIndex() == trackIndex &&
              audioService.state == AudioService.PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
              if (item.isSameAs(audioService.getCurrentItem())) {
                startBlinking();
              }
            }
          }
        }
      } else {
        // With no playlist of its own, this screen adopts the service's podcast playlist only if
        // it was made for this activity class, by exact class name or by the class name containing
        // ownerName, and shows its current track.
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null && activePlaylist.size() > 0 &&
            audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
          String className2 = Podcast39129_Episode.this.getClass().getName();

          // Only show the service's playlist if it is intended for this activity.
          if (className2.equals(activePlaylist.activityClassName) ||
              className2.contains(activePlaylist.ownerName)) {
            playlist = activePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // audioBindRequested stays set here, so onStop still calls unbindService for this
      // connection.
      audioServiceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // Marked bound before the null check, so onStop unbinds even when the reference was empty.
      cacheServiceBound = true;
      if (audioCacheService != null) {
        // Restore cached tracks
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.loadCacheFileIfNotMarked("Podcast39129_cache.dat");
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            updateStatusFromCache(audioItem.uri);

            // Unless the audio service is on this track, restore the last saved progress.
            boolean isPlaylist = (audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
            // When the service is on this track its live position is used through updateSeekBar;
            // otherwise the saved progress is shown.
            if (!isPlaylist) {
              restoreProgress(audioItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  // Get the seek bar, looking it up if needed
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  // Set the seek bar to the previous seek position for the file
  private void restoreProgress(String filename) {
    if (audioCacheService != null) {
      // Saved progress is in milliseconds; 0 or less leaves the seek bar and time label as they
      // are.
      int progress = audioCacheService.getProgress(filename);
      if (progress > 0) {
        // Track last known progress for this file, if any
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }

  /**
   * NONE when the cache service is unbound; otherwise the cache's state for the file.
   */
  private CacheState getCacheStatus(String filename) {
    CacheState status = CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getState(filename);
    }

    return status;
  }

  /**
   * True when the service holds this playlist and its current track is this one, whether it is
   * playing, paused or stopped.
   */
  private boolean isCurrentPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  /**
   * False when the cache is unbound, or when the state is QUEUED, DOWNLOADING, DOWNLOADED or
   * PLAYING. States such as NONE, CANCELLED or ERROR allow a download.
   */
  private boolean isDownloadable(String filename) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState audioCacheState = audioCacheService.getState(filename);
    return audioCacheState != CacheState.QUEUED && audioCacheState != CacheState.DOWNLOADING &&
        audioCacheState != CacheState.DOWNLOADED && audioCacheState != CacheState.PLAYING;
  }

  /**
   * Always looks the seek bar up again. Position comes from the service when it is prepared on
   * this track, and otherwise from the cache's saved progress. It then attaches the drag listener
   * and syncs the buttons; nothing happens while the service is unbound.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isCurrentPlaying = isPlaylist && audioService.currentTrackIndex == trackIndex;

      // If the current track is loaded in the service, take the progress from the service.
      // Otherwise, restore the last saved position for this track, if any.
      if (audioService.isPrepared() && isCurrentPlaying) {
        // Max is the service's duration in milliseconds, replacing the value set from the item's
        // duration in showTrack.
        seekBar.setMax(audioService.getDuration());
        int progress = audioService.getPosition();
        if (progress > 0) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        // Initialize status fields
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatMillis(duration));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          // While playing, the first progress tick is posted on the seek bar for one second later;
          // progressUpdater reschedules itself from there.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }

        if (audioCacheService != null && item != null) {
          // Track last known progress for this file, if any
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // Without the cache or an item the bar goes to zero, but the time label keeps its
          // previous text.
          seekBar.setProgress(0);
        }
      }

      // Listen for changes made by user, and try to seek to new point in audio
      seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // fromUser is false for the programmatic setProgress calls made by the updaters, so
          // those never turn into seekTo calls.
          if (fromUser && audioService != null) {
            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentPlaying = isPlaylist && audioService.currentTrackIndex == trackIndex;

            // Only seek if we are actually playing the item corresponding to this screen
            if (isCurrentPlaying) {
              audioService.seekTo(progress);
            }
            // Dragging also updates the label and saves the progress when this track is not
            // playing, so a later play starts from the dragged point.
            setCurrentTime(TimeFormatter.formatMillis(progress));
            // Save progress
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentUri(), progress);
            }
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // Pause shows only when the service is playing and that playback is this track.
      updatePlayButtons(audioService.isPlaying() && isCurrentPlaying);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Mirrors the state handling in AudioServiceReceiver. It reads the service state directly, and
   * only while the service is on this track.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      // ourTrack requires this playlist to be active and the service's current index to equal
      // trackIndex; otherwise the buttons show play and blinking stops.
      boolean ourTrack = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
      updatePlayButtons(audioService.isPlaying() && ourTrack);
      if (!ourTrack) {
        stopBlinking();
        return;
      }
      AudioService.PlaybackState playerState = audioService.getPlaybackState();
      if (playerState == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlinking();
        showStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
      } else if (playerState == AudioService.PlaybackState.Paused) {
        startBlinking();
        showStatus(CacheState.PAUSED);
      } else if (playerState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        // After resetting to zero, a stopped track shows its saved cache position when one is
        // stored.
        restoreProgress(getCurrentUri());
        stopBlinking();
        showStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
      } else if (playerState == AudioService.PlaybackState.Preparing) {
        stopBlinking();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (item.isRemote()) {
              if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                showStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Starts the blink timer, so the current time text begins toggling.
   * Paused states call it.
   */
  private void startBlinking() {
    // blinker is a field initialised with the activity, so the null check only guards calls that
    // happen during construction.
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops the timer and forces the label visible so it cannot stay hidden mid-blink; it does
   * nothing until the label has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeText != null) {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // Toggles the current time text between visible and invisible
  private BlinkTimer blinker = new BlinkTimer( new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        // Each tick applies blinkVisible and then flips it, so the label alternates between
        // visible and invisible.
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  } );

  // Updates the seek bar with the playback position while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs only while the seek bar exists and the service is bound and playing or paused. The
      // position is shown only when that playback is this track.
      if (seekBar != null && audioService != null &&
          (audioService.isPlaying() || audioService.isPaused())) {
        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentPlaying = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

        if (isCurrentPlaying) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        // Reschedules itself every 1000 ms only while playing; a paused tick updates once and ends
        // the chain until updateSeekBar posts again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
}
