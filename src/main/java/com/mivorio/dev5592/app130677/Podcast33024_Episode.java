/*
 * Shows one podcast episode from a cached playlist and drives its playback and download through
 * two bound services, an audio player service and an audio cache service. onStart loads the track,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them, so every service call in between is guarded against a null
 * reference. loadTrack fills the episode fields for trackIndex and then syncs the buttons, seek
 * bar and status text with the service, while the receivers push playback state, position,
 * download progress and cache changes back into those views. Play, pause, stop, rewind, download,
 * cancel and delete are reached from the on-screen buttons, a long-press context menu and the
 * options menu; pause, stop and rewind act only when the service holds this playlist. Seek
 * positions are mirrored into the cache service per file, so a track reopens at its last known
 * position.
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
 * Fills the MivorioActivity hooks (content view, toolbar, parent lookup, analytics names) near the
 * end of the class; the lifecycle pairs that matter are onStart/onStop for services and receivers.
 */
public class Podcast33024_Episode extends MivorioActivity {

  /**
   * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack only uses it
   * to build the analytics category name.
   */
  int podcastId = -1;

  /**
   * Static and never changed here; when false, onPrepareOptionsMenu hides download, cancel and
   * delete, and the context menu drops the two download entries.
   */
  private static boolean downloadEnabled = true;

  /**
   * Checks whether the parent activity can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Obtained in onCreate; all three receivers are registered on it in onStart and removed from it
   * in onStop, so broadcasts stay inside the app process and arrive on the main thread.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Set only after onServiceConnected receives a non-null service; onStop and
   * onServiceDisconnected clear it, and onStart and startAudioService test it before binding
   * again.
   */
  private boolean serviceBound;
  private boolean audioBindPending; // set when we start to bind to the service
  /**
   * Null before binding completes and after onStop, so every method that touches it checks for
   * null or goes through isPlaylistPlaying or isPlayingCurrent, which include that check.
   */
  private AudioService audioService;
  private boolean cacheServiceBound;
  private boolean cacheBindPending; // set when we start to bind to the service
  private AudioCacheService cacheService;
  /**
   * Obtained from Podcast33024_PlaylistManager.getCachedPlaylist, or replaced by the service's own
   * instance when both hold the same content, so the screen and the service then share one current
   * index and playback state.
   */
  private Playlist playlist;
  /**
   * -1 means no track is shown; loadTrack sets it only after playlist.getItem succeeds, so a bad
   * index leaves the previous track in place.
   */
  private int trackIndex = -1;

  /**
   * Holds the last non-negative primary colour passed to onToolbarSwatchReady, applied to the
   * controls and header backgrounds.
   */
  private int toolbarSwatch;
  /**
   * onCreateOptionsMenu removes the share action when this is false and pins it to the toolbar
   * when true.
   */
  private boolean shareEnabled = true;

  /**
   * onStart overwrites it from PodcastPreferences.getDefaultPlayMode; the play button and the Play
   * context entry use it, while the Stream context entry passes STREAM explicitly.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created while the activity object is constructed on the main thread, so the delayed runnable
   * posted after a delete runs on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  // Semi-opaque white
  private int tintColor = 0xDFFFFFFF;

  /**
   * Cached view references; onStop drops seekBar and statusView, and the getters, setupSeekBar and
   * resetProgress look them up again with findViewById when needed.
   */
  private SeekBar seekBar;
  private TextView statusView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Looked up lazily by the download receiver and hideDownloadProgress; stays null if the layout
   * has no download_progress view.
   */
  private ProgressBar downloadProgress;
  /**
   * The whole button area; updatePlayPauseButtons swaps its click listener between pause and play
   * so a tap anywhere on it follows the current state.
   */
  private View buttonsView;

  // Options menu items
  private MenuItem gotoTrackItem;
  /**
   * These three and gotoTrackItem are captured in onCreateOptionsMenu and stay null until the menu
   * is first built, so every visibility toggle checks them first.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Starts playback when the play button is clicked.
   */
  private final PlayClickListener playClickListener = new PlayClickListener();

  /**
   * Play button click listener.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View v) {
      // Uses the field playerType, so a tap follows the play mode read from preferences in the
      // latest onStart.
      playEpisode(playerType); // Always play a track that is clicked
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast33024");
    }
  }

  /**
   * Pauses playback when the pause button is clicked.
   */
  private final PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Pause button click listener.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View v) {
      // pausePlayback does its own check that the service is on the displayed track, so a tap on
      // another episode's screen does nothing.
      pausePlayback();
    }
  }

  /**
   * Sends a pause only when the service holds this playlist and sits on trackIndex; with no
   * service or no playlist the call is silently ignored.
   */
  private void pausePlayback() {
    // Only pause if the displayed track is the one in the service
    if (audioService != null && playlist != null) {
      // Either mismatch means the service is playing some other track, and pausing it from this
      // screen would stop audio the user is not looking at.
      if (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {

        return;
      }
      if (cacheService != null) {
        // The cache record is marked PAUSED before the pause intent goes out, so the stored state
        // for this file matches the UI even if the service reports later.
        cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
      }
      // The pause is delivered as a startService intent rather than a direct call, the same
      // channel the play and stop commands use.
      final Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Connects to the cache service; on connect it selects the cache files, shows the displayed
   * track's cache status, restores its saved position when the audio service is not playing it,
   * and refreshes the download menu items.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder hands the service out through serviceReference.get(), which can yield null;
      // cacheServiceBound is still set so that onStop unbinds.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      if (cacheService != null) {
        // The same two file names are set again in onStart when the service is already bound, and
        // the LOADED broadcast is matched against either name.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadCacheFileIfNotMarked("Podcast33024_cache.dat");
        // Set the download status of the current track in case of queued or downloading
        if (playlist != null) {
          final AudioItem currentTrack = playlist.getItem(trackIndex);
          if (currentTrack != null) {
            updateCacheStatus(currentTrack.uri);

            // When the audio service is on this exact track, setupSeekBar already shows the live
            // position, and restoring the saved cache progress would overwrite it with an older
            // value.
            boolean skipRestoreProgress = false;
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
              skipRestoreProgress = true;
            }
            if (!skipRestoreProgress) {
              restoreProgress(currentTrack.uri);
            }
          }

          // This can change according to whether the file is cached or not
          refreshMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Clearing the reference makes every later guard see no cache service, so menus fall back to
      // hidden download items and actions use startService intents.
      cacheServiceBound = false;
      cacheService = null;
    }
  };

  /**
   * Reconciles the screen's playlist with whatever the audio service already holds, then updates
   * seek bar, menu and blinking for the displayed track.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // Returning before serviceBound is set leaves audioBindPending true, so onStop still calls
      // unbindService for this connection.
      if (audioService == null) {

        return;
      }
      // serviceBound must be true before setupSeekBar and the rest run, since startAudioService
      // reads it to decide between binding and a direct refresh.
      serviceBound = true;

      // There is a small chance that playback is currently in progress, so update the state.
      setupSeekBar();

      // Check if the new playlist is preparing or playing, if so don't change the control's playlist.
      if (playlist != null) {
        // Four cases: the service is empty (hand it ours), holds the same content (adopt its
        // instance), is busy with another playlist (leave it alone), or is idle with another
        // playlist (replace it).
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          // Open the current playlist for the episode
          audioService.setPlaylist(playlist);
          // 2 is the same player type this activity puts in every play intent and expects in
          // STATE_CHANGED broadcasts; any other value makes those broadcasts reset this screen.
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(svcPlaylist)) { // We know this will be the same content
          // Adopting the service's object means later getCurrentIndex and playbackState reads
          // reflect the service's live state rather than a stale copy.
          playlist = svcPlaylist;
        } else if (svcPlaylist.playbackState == AudioService.PlaybackState.Preparing
          || svcPlaylist.playbackState == AudioService.PlaybackState.Playing
          || svcPlaylist.playbackState == AudioService.PlaybackState.Paused) {
          // We're currently playing or preparing something else, so don't do anything
        } else {
          // We need to update the controller's playlist to match
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Makes the platform call onPrepareOptionsMenu again so the goto-current-track and
        // download items reflect the newly connected service.
        supportInvalidateOptionsMenu();

        // If we're current and paused, blink the time text
        if (audioService != null) {
          // Blinking starts only when the playlist's current index is the displayed track, the
          // service is paused, and both sides agree on the current item.
          if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
              startBlinking();
            }
          }
        }

      } else {
        // With no playlist of its own, the screen adopts the service's playlist only if it uses
        // player type 2 and was created for this activity, matched by exact class name or by the
        // owner name appearing in it.
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null && svcPlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String className = getClass().getName();
            // Example: if ownerName were "Podcast33024", the class name ending in
            // Podcast33024_Episode contains it and the playlist is adopted even when
            // activityClassName differs.
            if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.ownerName)) {
              playlist = svcPlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // The system calls this only when the service dies unexpectedly; the fields are cleared so
      // later guards treat it as absent.
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Saves the displayed track index.
   */
  @Override
  public void onSaveInstanceState(final Bundle internalState) {
    super.onSaveInstanceState(internalState);

    // Read back in onCreate under the same key; -1 is stored when no track was ever loaded.
    internalState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected boolean isDetailActivity() {return true;}

  @Override
  protected boolean getHandleCustomWindowColor() {return false;}

  /**
   * Toggles the current-time view on each tick of BlinkTimer; startBlinking and stopBlinking
   * control the timer, and stopBlinking forces the view visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // With blinkVisible starting false, the first tick hides the time, the next shows it, and
        // so on alternately.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Toggled only by the blink runnable; stopBlinking does not reset it, so a restarted blink can
   * begin with either phase.
   */
  private boolean blinkVisible;

  /**
   * Self-rescheduling poll that copies the service position into the seek bar once per second
   * while playback continues.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // onStop nulls seekBar, so a pending run after the activity stops returns here and the loop
      // ends.
      if (seekBar == null || audioService == null) {

        return;
      }
      // Neither playing nor paused means stopped or preparing, and the loop ends without
      // rescheduling.
      if (!audioService.isPlaying() && !audioService.isPaused()) {

        return;
      }

      boolean isCurrentTrack = false;
      if (playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (audioService.currentTrackIndex == trackIndex) {
            isCurrentTrack = true;
          }
        }
      }
      // A paused or playing service on another track keeps the loop alive but leaves this seek bar
      // untouched.
      if (isCurrentTrack) {
        int seekPosition = audioService.getPosition();

        // Zero or negative positions show as 0:00; e.g. 65000 ms goes to the bar as 65000 and to
        // the text through TimeFormatter.formatMillis.
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      if (audioService.isPlaying()) {
        // Reschedules only while playing, so pausing stops the loop after one last update;
        // setupSeekBar restarts it when playback resumes.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers receivers on it without a null check.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast33024_activity_title);

    // Setup the audio controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // The controls are inflated from a stub; setInflatedId(NO_ID) lets the inflated root keep the
    // id defined in episode_controls.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(ViewStub.NO_ID);
      View cv = viewStub.inflate();
      // If inflation yields nothing, the stub is hidden so it takes no space.
      if (cv == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Setup event handlers
    if (playButton == null) {
      // Each button is looked up once and registered for a context menu, so a long press opens the
      // menu built in onCreateContextMenu.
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
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Resolved once per instance from the activity name string; the -1 check avoids a repeat
    // lookup.
    if (podcastId == -1) {
      podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast33024");
    }

    // See if there's a saved position already
    if (savedInstanceState != null) {
      // Restores the index saved in onSaveInstanceState; loadTrack only runs here if a playlist is
      // already present.
      trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null) {
        if (trackIndex != -1) {
          loadTrack(trackIndex);
        }
      }
    }

    // Only runs when a playlist exists and no track index was restored; the track then comes from
    // the TRACK_INDEX extra, and loadTrack ignores -1.
    if (playlist != null && trackIndex == -1) {
      Intent myIntent = getIntent();
      if (myIntent != null) {

        // Load the track from the intent
        int track = myIntent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast33024_PlaylistManager.getCachedPlaylist();

        loadTrack(track);
      }
    }
    // Setup ads
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The same banner load repeats in onDelayedAdLoad against the same container.
    AdLoader.loadBanner(this, linearLayout);

    // Set the audio control stream to be the same as we will use when playing
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyTintColor for the toolbar theme colour before any swatch is known;
    // onToolbarSwatchReady may later replace it.
    applyTintColor(-1);
  }

  /**
   * Adds an item only if the id is not already in the menu, so calls from different branches of
   * onCreateContextMenu never create duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int id, int resId) {
    MenuItem item = menu.findItem(id);
    if (item == null) {
      menu.add(Menu.NONE, id, 0, resId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Rebuilds the long-press menu from current cache and playback state; the items it adds use
    // the MENU_ITEM ids handled in onContextItemSelected.
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Returning here leaves only the header; everything below may call cacheService directly
    // because this check guarantees it is non-null.
    if (cacheService == null || playlist == null) {

      return;
    }

    final AudioItem track = playlist.getItem(trackIndex);
    // Branch for a remote file not yet in the cache: offers download, cancel and stream plus pause
    // and stop when this track is playing; otherwise the file is local or cached and only play,
    // pause and stop apply.
    if (track != null && track.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {

      // Both download entries need the global switch on and a cache state that is not queued,
      // downloading, downloaded or playing.
      if (Podcast33024_Episode.downloadEnabled && isDownloadable(getCurrentFile())) {
        addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
      }

      if (isQueuedOrDownloading(getCurrentFile())) {
        addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
      }

      // Streaming is offered only when the file is not already streaming, downloading, downloaded,
      // playing or paused; QUEUED still allows it.
      String currentFile = getCurrentFile();
      boolean streamingAllowed = false;
      if (cacheService != null) {
        CacheItem.CacheState state = cacheService.getState(currentFile);
        streamingAllowed = state != CacheItem.CacheState.STREAMING
          && state != CacheItem.CacheState.DOWNLOADING
          && state != CacheItem.CacheState.DOWNLOADED
          && state != CacheItem.CacheState.PLAYING
          && state != CacheItem.CacheState.PAUSED;
      }
      if (streamingAllowed) {
        addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
      }

      // isPlayingCurrent ensures audioService is non-null before isPlaying is called.
      if (isPlayingCurrent()) {
        if (audioService.isPlaying()) {
          addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
        }
      }
      if (isPlayingCurrent()) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        }
      }

    } else {
      // With no audio service, isPlayingCurrent is false, so the short-circuit skips
      // audioService.isPlaying and Play is added.
      if (audioService == null) {
        if (!isPlayingCurrent() || !audioService.isPlaying()) {
          addMenuItem(menu, MENU_ITEM_PLAY_TRACK, R.string.audio_context_menu_play);
        }
      } else {
        // Play is offered unless this very track is playing; Pause only while it plays; Stop while
        // it plays or is paused.
        if (!isPlayingCurrent() || !audioService.isPlaying()) {
          addMenuItem(menu, MENU_ITEM_PLAY_TRACK, R.string.audio_context_menu_play);
        }
        if (isPlayingCurrent()) {
          if (audioService.isPlaying()) {
            addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
          }
        }
        if (isPlayingCurrent()) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
          }
        }
      }
    }

    // Rewind position
    if (seekBar != null) {
      // Rewind appears only when the seek bar is past zero, whether the position came from the
      // service or from saved cache progress.
      if (seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
      }
    }

    // Delete only available if the currently selected file is available in the cache
    if (cacheService.isDownloaded(getCurrentFile())) {
      addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent cmd;
    switch (item.getItemId()) {
      case R.id.share:
        // Starts with the activity title; if a playlist exists, the composed track text replaces
        // it, even when no item is found and it is still empty.
        String shareText = "";
        String statusText = getTitle().toString();
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            String title = currentItem.title;
            String artist = currentItem.artist;
            String albumName = currentItem.album;
            String releaseDate = currentItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbumName = albumName != null && albumName.length() > 0;
            boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
            // Example: title "Ep", artist "A", album "B", no usable date gives "Ep (A, B) "
            // followed by the item's URI; with only a date the brackets hold just the formatted
            // date.
            if (hasArtist || hasAlbumName || hasReleaseDate) {
              title += " (";
              if (hasArtist) {
                title += artist;
                if (hasAlbumName) {
                  title += ", " + albumName;
                }
                if (hasReleaseDate) {
                  // An unparseable date string yields null and is left out, though the opening
                  // bracket is already written.
                  Date releaseDateObj = DateParser.parse(releaseDate);
                  if (releaseDateObj != null) {
                    title += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasAlbumName) {
                title += albumName;
                if (hasReleaseDate) {
                  Date releaseDateObj = DateParser.parse(releaseDate);
                  if (releaseDateObj != null) {
                    title += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasReleaseDate) {
                Date releaseDateObj = DateParser.parse(releaseDate);
                if (releaseDateObj != null) {
                  title += DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              title += ")";
            }
            title += " ";
            title += currentItem.uri;
            shareText = title;
          }
          statusText = shareText;
        }

        // The text is wrapped in the listening_to format string and sent with ACTION_SEND as plain
        // text, letting the platform offer share targets.
        cmd = new Intent(Intent.ACTION_SEND);
        cmd.setType("text/plain");
        cmd.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, statusText));
        break;

      case R.id.preferences:
        cmd = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.goto_current_track:
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          // -1 from getCurrentIndex means the playlist has no current track, reported with a toast
          // instead of loading.
          if (currentTrack != -1) {
            loadTrack(currentTrack);
          } else {
            Toast.makeText(Podcast33024_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Podcast33024_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.stop:
        // Stop needs only the service holding this playlist, not the displayed track, so it stops
        // whichever of this playlist's tracks is playing.
        if (isPlaylistPlaying()) {
          cmd = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(cmd);
        }
        return true;

      // Rewinds the service to zero when it holds this playlist and clears the saved progress of
      // the playlist's current item; the seek bar is reset only if that item is the displayed one.
      case com.mivorio.dev5592.app130677.R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          // Update the cache too
          if (cacheService != null && playlist != null) {
            // Uses the playlist's current item, not the displayed track, because that is what the
            // service is playing.
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrent()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      case com.mivorio.dev5592.app130677.R.id.download:
        if (cacheService != null) {
          // Passing false means no autoplay, the same as the AUTOPLAY extra in the fallback intent
          // when the cache service is not bound.
          cacheService.download(getCurrentFile(), false);
        } else {
          // No cache service, so use the startService interface
          cmd = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false); // DO NOT Autoplay
          startService(cmd);
        }
        return true;

      case com.mivorio.dev5592.app130677.R.id.cancel_download:
        // Cancel has no startService fallback; with no bound cache service the selection is
        // consumed without effect.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;

      case com.mivorio.dev5592.app130677.R.id.delete:
        if (cacheService != null) {
          // Without a bound cache service the delete request goes through a DELETE intent carrying
          // the file URI instead.
          cacheService.deleteCachedFile(getCurrentFile());
        } else {
          // No cache service, so use the startService interface
          cmd = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          startService(cmd);
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
    // Reached only from the share and preferences cases, the two that assign cmd and break.
    startActivity(cmd);

    return true;
  }

  /**
   * Items to disable based on whether we are playing anything.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Toggle the 'current' menu item
    if (gotoTrackItem != null) {
      // The goto-current-track item shows only when the service holds this playlist, the playlist
      // has a current track, and that track is not the one displayed.
      if (playlist == null || audioService == null) {
        gotoTrackItem.setVisible(false);
      } else {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(isCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
      }
    }

    // Toggle the download status
    if (Podcast33024_Episode.downloadEnabled && cacheService != null && playlist != null) {
      // Download items are computed only when downloads are enabled and both the cache service and
      // playlist exist; otherwise all three are hidden.
      String currentFile = getCurrentFile();
      boolean downloadable = false;
      final AudioItem track = playlist.getItem(trackIndex);
      if (track != null && track.isRemote() && !cacheService.isDownloaded(currentFile)) {
        downloadable = true;
      }

      if (downloadItem != null) {
        // Download needs a remote, not yet downloaded file whose cache state is not queued,
        // downloading, downloaded or playing.
        downloadItem.setVisible(downloadable && isDownloadable(currentFile));
      }

      if (cancelDownloadItem != null) {
        // Cancel shows for a remote, not-downloaded file that is queued or downloading;
        // refreshMenuItems uses downloading only.
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
      }

      if (deleteItem != null) {
        // Delete shows whenever the cache holds the file, independent of the download checks
        // above.
        deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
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

  /**
   * Ids for items added at runtime to the context menu by addMenuItem; they are matched only in
   * onContextItemSelected.
   */
  static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
  static final int MENU_ITEM_DOWNLOAD = 12;
  static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
  static final int MENU_ITEM_STREAM = 14;

  static final int MENU_ITEM_PLAY_TRACK = 15;
  static final int MENU_ITEM_PAUSE = 16;
  static final int MENU_ITEM_STOP = 17;
  static final int MENU_ITEM_REWIND = 18;
  static final int MENU_ITEM_DELETE = 19;

  /**
   * Cases that break (download-and-play with a valid item, stream, play) end in the play analytics
   * event below; all others return true directly.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    Intent cmd;
    switch (item.getItemId()) {
      case MENU_ITEM_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          // If playlist or item is missing, no download starts and the case returns true without
          // the analytics event.
          final AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {

            // When the download ends or is cancelled, this intent will be fired
            final int requestCode = RequestCodes.next();
            // A new request code from RequestCodes.next keeps this PendingIntent from being
            // matched with one created earlier with a different code.
            final PendingIntent playIntent = Podcast33024.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

            if (cacheService != null) {
              // Passes the PendingIntent that starts playback of this track once the download ends
              // or is cancelled; the fallback intent carries the same PendingIntent as an extra
              // with autoplay true.
              cacheService.startDownload(getCurrentFile(), false, true, playIntent);
            } else {
              // No cache service, so use the startService interface
              cmd = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cmd.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
              cmd.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true); // Always Autoplay
              // Put the intent to launch when the download ends
              cmd.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
              startService(cmd);
            }
            break;
          }
        }
        return true;

      case MENU_ITEM_DOWNLOAD:
        if (cacheService != null) {
          cacheService.download(getCurrentFile(), false);
        } else {
          // No cache service, so use the startService interface
          cmd = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false); // DO NOT Autoplay
          startService(cmd);
        }
        return true;

      case MENU_ITEM_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;

      case MENU_ITEM_STREAM:
        // Forces streaming regardless of the preferred player type.
        playEpisode(PlayerType.STREAM);
        break;

      case MENU_ITEM_PLAY_TRACK:
        playEpisode(playerType);
        break;

      case MENU_ITEM_PAUSE:
        // pausePlayback repeats this check, so the pause is skipped unless the service is on the
        // displayed track.
        if (isPlayingCurrent()) {
          pausePlayback();
        }
        return true;

      case MENU_ITEM_STOP:
        // Only stop if the service holds this playlist
        if (isPlaylistPlaying()) {
          // Same STOP intent as the options menu entry, sent only when the service holds this
          // playlist.
          cmd = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(cmd);
        }
        return true;

      case MENU_ITEM_DELETE:
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFile());
        } else {
          // No cache service, so use the startService interface
          cmd = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cmd.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
          startService(cmd);
        }
        return true;

      case MENU_ITEM_REWIND:
        if (isPlaylistPlaying()) {
          // Same rewind steps as the options menu entry: service to zero, cache progress of the
          // playlist's current item to zero, seek bar reset only for the displayed track.
          audioService.seekTo(0);
          // Update the cache too
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrent()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    // The title lookup result is discarded; the event itself is fixed category, action and label.
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast33024");

    return true;
  }

  /**
   * False without a cache service; otherwise any state except queued, downloading, downloaded or
   * playing allows a download, so NONE, PAUSED, CANCELLED and ERROR all do.
   */
  private boolean isDownloadable(String filename) {
    if (cacheService == null) {
      return false;
    }
    final CacheItem.CacheState status = cacheService.getState(filename);
    return status != CacheItem.CacheState.QUEUED
      && status != CacheItem.CacheState.DOWNLOADING
      && status != CacheItem.CacheState.DOWNLOADED
      && status != CacheItem.CacheState.PLAYING;
  }

  /**
   * Unlike isQueuedOrDownloading, a queued file returns false here.
   */
  private boolean isDownloading(String filename) {
    if (cacheService == null) {
      return false;
    }
    final CacheItem.CacheState status = cacheService.getState(filename);
    return (status == CacheItem.CacheState.DOWNLOADING);
  }

  private boolean isQueuedOrDownloading(String filename) {
    if (cacheService == null) {
      return false;
    }
    final CacheItem.CacheState status = cacheService.getState(filename);
    return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * True when the service holds this playlist, whatever track it is on; stop and rewind use this
   * weaker test.
   */
  private boolean isPlaylistPlaying() {
    // Whether the audio service holds this playlist
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Stricter than isPlaylistPlaying: the service must also be on trackIndex; this gates pause and
   * per-track seek updates.
   */
  private boolean isPlayingCurrent() {
    // Whether the audio service holds this playlist and is on the displayed track
    return (audioService != null &&
      playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()) &&
      audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Compares against the playlist's current index, not the service's, so it can be true with no
   * service bound.
   */
  private boolean isCurrentTrack() {
    // Whether the displayed track is the playlist's current track
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * getCurrentFile returns an empty string when no track is shown, and the length check keeps such
   * a value from ever matching a broadcast.
   */
  private boolean isCurrentFile(String filename) {
    return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
  }

  /**
   * Gets the cache status.
   *
   * @param filename The file to query status for.
   * @return The status of the item.
   */
  private CacheItem.CacheState getCacheStatus(String filename) {
    // NONE stands for "no service" here, so loadTrack hides the download bar when the cache is
    // unavailable.
    if (cacheService != null) {
      return cacheService.getState(filename);
    }
    return CacheItem.CacheState.NONE;
  }

  /**
   * Recomputes download, cancel and delete visibility and invalidates the options menu only when
   * at least one item actually changed, so frequent broadcast calls do not rebuild the menu each
   * time.
   */
  private void refreshMenuItems() {
    boolean menuChanged = false;
    if (cacheService != null && playlist != null) {
      final String currentFile = getCurrentFile();
      boolean downloadable = false;
      final AudioItem track = playlist.getItem(trackIndex);
      if (track != null && track.isRemote() && !cacheService.isDownloaded(currentFile)) {
        downloadable = true;
      }

      if (downloadItem != null) {
        boolean oldVisible = downloadItem.isVisible();
        boolean newVisible = downloadable && isDownloadable(currentFile);
        // Compared before setting so menuChanged records a real change only.
        if (oldVisible != newVisible) {
          downloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean oldVisible = cancelDownloadItem.isVisible();
        // Cancel here follows isDownloading, so a queued file shows cancel in onPrepareOptionsMenu
        // but not after this refresh.
        boolean newVisible = downloadable && isDownloading(currentFile);
        if (oldVisible != newVisible) {
          cancelDownloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (deleteItem != null) {
        boolean oldVisible = deleteItem.isVisible();
        boolean newVisible = cacheService.isDownloaded(getCurrentFile());
        if (oldVisible != newVisible) {
          deleteItem.setVisible(newVisible);
          menuChanged = true;
        }
      }
    } else {
      // Without cache service or playlist, any visible download item is hidden, and the menu is
      // invalidated if any were shown.
      if (downloadItem != null) {
        boolean oldVisible = downloadItem.isVisible();
        if (oldVisible) {
          downloadItem.setVisible(false);
          menuChanged = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean oldVisible = cancelDownloadItem.isVisible();
        if (oldVisible) {
          cancelDownloadItem.setVisible(false);
          menuChanged = true;
        }
      }
      if (deleteItem != null) {
        boolean oldVisible = deleteItem.isVisible();
        if (oldVisible) {
          deleteItem.setVisible(false);
          menuChanged = true;
        }
      }
    }

    // Update the menu
    if (menuChanged) {
      // Triggers onPrepareOptionsMenu, which recomputes the same items plus goto-current-track.
      supportInvalidateOptionsMenu();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Stores references to the items other methods toggle; they stay null if the menu resource
    // lacks them.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // The share item is forced to the toolbar with its icon; when sharing is disabled it is
    // removed from the menu.
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.mivorio.dev5592.app130677.R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, linearLayout);
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer and makes the time visible again before the activity is torn down.
    stopBlinking();
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Runs before unbinding because cacheService is cleared just below; requestSaveCache receives
    // whatever reference is current, possibly null.
    AudioCacheService.requestSaveCache(this, cacheService);

    // Release our hold on the service
    if (serviceBound || audioBindPending) {
      // Unbinding also when a bind is only pending is needed because bindService was already
      // called; unbinding a connection never bound would throw.
      unbindService(audioConnection);
      serviceBound = false;
      audioBindPending = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheBindPending) {
      // The cache service was also started with startService in onStart, so unbinding here does
      // not by itself end it.
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindPending = false;
      cacheService = null;
    }

    // Receivers are set to null after unregistering, so onStart registers fresh instances and none
    // is registered twice.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // These become invalid
    statusView = null;
    // Dropping seekBar ends any pending progressUpdater run, which returns early on a null seek
    // bar.
    seekBar = null;
  }

  /**
   * Lazy lookup; returns null if the layout has no seek bar, and callers check before use.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private TextView getTotalTimeView() {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    return totalTimeView;
  }

  private TextView getCurrentTimeView() {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    return currentTimeView;
  }

  private TextView getStatusView() {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    return statusView;
  }

  /**
   * Shows nothing when the cache service is not bound, leaving the previous status text in place.
   */
  private void updateCacheStatus(String filename) {
    if (cacheService != null) {
      final CacheItem.CacheState status = cacheService.getState(filename);
      showCacheStatus(status);
    }
  }

  private void showCacheStatus(CacheItem.CacheState state) {
    TextView statusText = getStatusView();
    if (statusText != null) {
      // STOPPED and READY clear the line; every other state shows its own description from
      // CacheState.getDescription.
      if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(state.getDescription(this));
      }
    }
  }

  /**
   * Reads the bar position used as the SEEK_TO extra for playback; 0 when there is no seek bar.
   */
  private int getSeekPosition() {
    int seekPosition;
    if (getSeekBar() != null) {
      seekPosition = seekBar.getProgress();
    } else {
      seekPosition = 0;
    }
    return seekPosition;
  }

  private void setCurrentTimeText(String text) {
    TextView tx = getCurrentTimeView();
    if (tx != null) {
      tx.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    TextView tx = getTotalTimeView();
    if (tx != null) {
      tx.setText(text);
    }
  }

  private void setStatusMessage(String text) {
    TextView tx = getStatusView();
    if (tx != null) {
      tx.setText(text);
    }
  }

  /**
   * Shows the track passed in a new intent.
   */
  @Override
  public void onNewIntent(final Intent newIntent) {
    // Switches to the track in the new intent, taking the current cached playlist first so the
    // index refers to the right list; an intent without TRACK_INDEX keeps the current track.
    if (newIntent != null) {
      setIntent(newIntent);

      // Make sure we're using the correct playlist
      Playlist plist = Podcast33024_PlaylistManager.getCachedPlaylist();
      if (plist != null) {
        playlist = plist;
      }
      // Load the track from the intent
      int track = newIntent.getIntExtra("TRACK_INDEX", -1);
      if (track != -1) {
        loadTrack(track);
      }
    }
  }

  @Override
  public void onStart() {
    // Order matters: the track is loaded before binding so the connection callbacks see
    // trackIndex, and setupSeekBar runs last against whatever service is already connected.
    super.onStart();

    // A retained playlist is reloaded at the same index; otherwise the launch intent's TRACK_INDEX
    // picks the track.
    if (playlist == null) {
      playlist = Podcast33024_PlaylistManager.getCachedPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent myIntent = getIntent();
        if (myIntent != null) {
          // Load the track from the intent
          int track = myIntent.getIntExtra("TRACK_INDEX", -1);
          if (track != -1) {
            loadTrack(track);
          }
        }
      }
    }

    // Read on every start, so a change made in PodcastPreferences applies when the user returns.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The pending flag prevents a second bind while the first is still connecting; onStop clears
    // it.
    if (!serviceBound && !audioBindPending) {
      final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
      // Pass the player type so the service can take care of it
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      audioBindPending = true;
      // The START intent carries player type 2 to the service; BIND_AUTO_CREATE creates the
      // service if it is not running.
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheBindPending) {
      final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      cacheBindPending = true;
      // Started as well as bound, so the cache service keeps running after onStop unbinds, e.g.
      // while a download continues.
      startService(playIntent);
      bindService(playIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else {
      // Already bound from an earlier start, so only the cache file selection done in
      // onServiceConnected is repeated.
      if (cacheServiceBound && cacheService != null) {
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadCacheFileIfNotMarked("Podcast33024_cache.dat");
      }
    }

    // Audio service broadcasts: state, now playing text, position, track change and error, all
    // handled by AudioServiceReceiver.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }


    // Download progress, cancel and error broadcasts from the downloader feed the progress bar and
    // status line.
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    // Cache service broadcasts covering load, queue, completion, delete, cancel, error and state
    // changes for individual files.
    if (cacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        broadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }

    setupSeekBar();
  }

  /**
   * Syncs the seek bar and play/pause buttons with the service and installs the drag listener;
   * does nothing until the audio service is connected.
   */
  private void setupSeekBar() {

    // Always looks the view up again, since onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {

      boolean isCurrentTrack = false;
      if (playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (audioService.currentTrackIndex == trackIndex) {
            isCurrentTrack = true;
          }
        }
      }

      // Live values are used only when the service is prepared and on this exact track; otherwise
      // the saved cache progress is shown.
      if (audioService.isPrepared() && isCurrentTrack) { // Show the exact seek position
        // Service duration and position are both in milliseconds, the same unit as the max
        // loadTrack sets from item.duration times 1000.
        seekBar.setMax(audioService.getDuration());

        int seekPosition = audioService.getPosition();
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int fileDuration = audioService.getDuration();
        // A duration of zero or less shows 0:00 instead of a formatted time.
        setTotalTimeText((fileDuration > 0) ? TimeFormatter.formatMillis(fileDuration) : "0:00");

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else { // Match the last known position
        // The bar max is not changed on this path, so it keeps the value loadTrack derived from
        // the item's duration.
        AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
        if (cacheService != null && currentTrack != null) {
          int seekPosition = cacheService.getProgress(currentTrack.uri);
          if (seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          // No saved progress is available, so the bar goes to zero while the time text keeps its
          // previous value.
          seekBar.setProgress(0);
        }
      }

      // Programmatic setProgress calls also reach this listener, but only user drags (fromUser)
      // take effect.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            if (audioService != null) {
              boolean isCurrentTrack = false;
              if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                  if (audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrack = true;
                  }
                }
              }
              // Seeks the service only if it is playing this track; otherwise the drag just
              // records a start position.
              if (isCurrentTrack) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatMillis(progress));
              if (cacheService != null) {
                // The dragged position is stored per file, so the next play sends it as SEEK_TO
                // and a later visit restores it.
                cacheService.setProgress(getCurrentFile(), progress);
              }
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

      // The pause button is shown only when the service is playing this very track.
      boolean isPlaying = false;
      if (audioService.isPlaying() && isCurrentTrack) {
        isPlaying = true;
      }
      updatePlayPauseButtons(isPlaying);
    }
  }

  /**
   * Null when not registered; set in onStart and cleared in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Receives broadcasts from the audio service to update the UI.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR change the UI;
     * NOW_PLAYING_TEXT_CHANGED is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {

        String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
        final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

        // The state applies to this screen only for player type 2 with the playlist's current
        // index on the displayed track and the broadcast item matching it; any other state change
        // resets this screen's controls.
        if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

          // Show the pause button only while playing
          updatePlayPauseButtons(AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing
          );

          // Playing resyncs the bar (restarting the progress loop), stops blinking and shows the
          // cache state, falling back to PLAYING when the cache has none.
          if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();

            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
          } else {
            if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Paused) {
              // Paused blinks the time and shows PAUSED directly without consulting the cache.
              startBlinking();

              showCacheStatus(CacheItem.CacheState.PAUSED);
            } else {

              if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Stopped) {
                // If stopped, reset the progress
                resetProgress();
                // Stopped clears progress to zero and shows the cache state, falling back to
                // STOPPED; unlike syncPlaybackState it does not restore saved progress.
                stopBlinking();

                showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
              } else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Preparing) {

                // Preparing shows a buffering message only for a remote file with no downloaded
                // copy, or when the cache service is not bound.
                stopBlinking();
                if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                    if (item.isRemote()) {
                      if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                        setStatusMessage(Podcast33024_Episode.this.getString(R.string.buffering));

                      }
                    }
                  }
                }

              }
            }
          }

          // Only a Playing state can change whether goto-current-track should show, so the menu is
          // rechecked then.
          if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
            updateMenuVisibility();
          }
        } else {
          // Resets the seek bar, shows the play button and stops blinking.
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
        }
      } else {
        // Set the seekbar to match the playback position of the displayed file
        if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates are matched by file URI rather than track index, and each matching
          // update is also saved as that file's cache progress.
          String fromFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
          if (isCurrentFile(fromFile)) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
            // Update the seekbar for the selected file
            if (getSeekBar() != null) {
              seekBar.setProgress(seekPosition);
              setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            }
            // Update the seek position
            if (cacheService != null) {
              cacheService.setProgress(fromFile, seekPosition);
            }
          }
        } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // The now playing text isn't shown here
        } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
          // Follows the service to its new track only when it holds this playlist and the index
          // actually changed.
          final int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
          if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
            loadTrack(newTrackIndex);
          }
        } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
          // Errors are shown only while the audio service is bound.
          if (audioService != null) {
            showCacheStatus(CacheItem.CacheState.ERROR);
          }
        }
      }
    }
  }

  /**
   * Does nothing until currentTimeView has been looked up by getCurrentTimeView, since the blink
   * runnable also needs it.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Calling start while already blinking is left to BlinkTimer.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Play and pause buttons are shown one at a time; true shows pause and routes taps on the button
   * area to pausing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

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
      buttonsView.setOnClickListener((isPlaying)? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility((isPlaying)? View.GONE: View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility((isPlaying)? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Sets only the visible progress; the cache progress for the file is left untouched.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Returns the cache's state for the file unless it is NONE or the service is missing, in which
   * case defaultState is used.
   */
  private CacheItem.CacheState resolveCacheStatus(String currentFile, CacheItem.CacheState defaultState) {
    // Falls back to the given state when the cache has no state for the file
    CacheItem.CacheState result = CacheItem.CacheState.NONE;
    if (cacheService != null) {
      result = cacheService.getState(currentFile);
    }
    if (result == CacheItem.CacheState.NONE) {
      result = defaultState;
    }
    return result;
  }

  /**
   * Called when a download ends, fails or is cancelled, and when a track loads that is not
   * downloading.
   */
  private void hideDownloadProgress() {
    // Hide the download progress
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a saved position above zero is applied, so a track with none keeps the zero set by
   * resetProgress.
   */
  private void restoreProgress(String currentFile) {
    // If we have a cacheService, query the saved progress
    if (cacheService != null) {
      int savedProgress = cacheService.getProgress(currentFile);
      if (savedProgress > 0 && getSeekBar() != null) {
        seekBar.setProgress(savedProgress);
        setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
      }
    }
  }

  /**
   * Plays the displayed track: local files and assets directly; remote files from the cache if
   * downloaded, else streamed in STREAM mode, else downloaded first; live streams and non-remote
   * items that are not local are ignored.
   */
  private void playEpisode(PlayerType playerType) {
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {

      return;
    }
    // The service is given this playlist and marked active before the intent is sent, so the
    // TRACK_INDEX extra refers to this list.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }

    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {

      return;
    }

    // Local files and assets need no cache service; the current seek bar position becomes the
    // start point and is stored as the file's progress.
    if (item.isLocalFile() || item.isAsset()) {
      // Play the local item directly
      final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
      if (cacheService != null) {
        cacheService.setProgress(item.uri, seekPosition);
      }
      showCacheStatus(CacheItem.CacheState.PLAYING);
      startAudioService(playIntent);
      return;
    }

    // Live streams and other non-remote items are not played from this screen.
    if (item.isLiveStream() || !item.isRemote()) {

      return;
    }

    // Remote playback needs the cache service for its state and progress bookkeeping; without it a
    // toast explains the failure.
    if (cacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }

    // A downloaded copy is checked before the play mode, so a cached file is played through PLAY
    // even in download mode.
    if (cacheService.isDownloaded(item.uri)) {
      // Play the cached copy
      final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
      cacheService.setProgress(item.uri, seekPosition);
      // The status shows STREAMING only if the service is already streaming this same file,
      // otherwise PLAYING.
      showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
      startAudioService(playIntent);
      return;
    }

    // In stream mode the status shows PLAYING when the service is already playing a local copy of
    // this file, otherwise STREAMING.
    if (playerType == PlayerType.STREAM) {
      // Stream the remote file
      final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
      cacheService.setProgress(item.uri, seekPosition);
      showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
      startAudioService(playIntent);
      return;
    }

    // Remaining case is download mode for a file not yet cached; if it is already queued or
    // downloading nothing more happens.
    if (isDownloadable(item.uri)) {
      // Download first, the cache service starts playback when done
      String url = item.uri;
      if (url != null && url.length() > 0) {
        if (StorageUtils.isExternalStorageAvailable()) {
          // The seek position is saved before the download starts so it is on record when playback
          // later begins.
          cacheService.setProgress(item.uri, getSeekPosition());
          // true requests autoplay after download; a false return from download means it did not
          // start, reported by a toast.
          if (!cacheService.download(url, true)) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // Reached only when external storage is unavailable; no download is attempted.
        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Returns the displayed track's URI, which is the key for every cache call and broadcast match
   * here; empty when no track is shown.
   */
  private String getCurrentFile() {
    String currentFile = "";
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        currentFile = item.uri;
      }
    }
    return currentFile;
  }

  /**
   * When not bound, starting alone would leave this screen without a service reference, so it
   * binds too; when bound, onServiceConnected will not fire again, so setupSeekBar is called
   * directly.
   */
  private void startAudioService(Intent playIntent) {

    // Start the service, then bind to it if not bound yet
    startService(playIntent);

    if (!serviceBound) {

      audioBindPending = true;
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {

      // Set things as if we had completed binding to the service
      setupSeekBar();
    }
  }

  /**
   * Loads the displayed track
   *
   * @param trackIndex The index of the track in the playlist to load
   */
  private void loadTrack(final int trackIndex) {

    // A null playlist or an index getItem rejects leaves the screen and trackIndex unchanged.
    if (playlist == null) {

      return;
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {

      return;
    }
    this.trackIndex = trackIndex;

    // Set the episode title, description and other fields
    String title = item.title;
    String description = item.description;

    String publishedDate = "";
    // Parsed dates are shown as a span relative to now; a date the parser rejects is shown as the
    // raw string.
    if (item.date != null && item.date.length() > 0) {
      // Format the date to something sensible
      Date dt = DateParser.parse(item.date);
      Date now = new Date();
      if (dt != null) {
        publishedDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        publishedDate = item.date;
      }
    }

    TextView text = (TextView) findViewById(R.id.title_text);
    if (text != null) {
      text.setText(title);
    }
    final TextView trackText = (TextView) findViewById(R.id.track_text);
    // Track numbers are shown one-based: index 2 of a 10-item playlist passes 3 and 10 to the
    // x_of_y string.
    if (trackIndex != -1 && playlist != null) {
      String trackStr = getString(com.mivorio.dev5592.app130677.R.string.x_of_y, (trackIndex + 1), playlist.size());
      if (trackText != null) {
        trackText.setText(trackStr);
        trackText.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackText != null) {
        trackText.setVisibility(View.GONE);
      }
    }
    final TextView dateText = (TextView) findViewById(R.id.date_text);
    if (publishedDate != null && publishedDate.length() > 0) {
      if (dateText != null) {
        dateText.setText(publishedDate);
        dateText.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateText != null) {
        dateText.setVisibility(View.GONE);
      }
    }

    TextView descText = (TextView) findViewById(R.id.description_text);
    if (descText != null) {
      // A null description falls back to the no_description string.
      descText.setText(description != null ? description : getString(R.string.no_description));
    }

    // Now update the artist summary
    final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
    final View artistDividerView = findViewById(R.id.artist_line);
    final TextView artistBioView = (TextView) findViewById(R.id.artist_text);
    // The artist field fills the artist section; when empty, heading, divider and text are all
    // hidden.
    String artistBio = item.artist;
    if (artistBio != null && artistBio.length() > 0) {
      if (artistHeadingView != null) {
        artistHeadingView.setVisibility(View.VISIBLE);
      }
      if (artistDividerView != null) {
        artistDividerView.setVisibility(View.VISIBLE);
      }
      if (artistBioView != null) {
        artistBioView.setText(artistBio);
        artistBioView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeadingView != null) {
        artistHeadingView.setVisibility(View.GONE);
      }
      if (artistDividerView != null) {
        artistDividerView.setVisibility(View.GONE);
      }
      if (artistBioView != null) {
        artistBioView.setVisibility(View.GONE);
      }
    }

    updateCacheStatus(item.uri);

    // The download bar stays as it is only while the cache reports DOWNLOADING for this file, so
    // progress broadcasts can keep updating it.
    if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
      // Hide the download progress
      hideDownloadProgress();
    }

    // item.duration is in seconds; e.g. 125 shows as formatted seconds and sets the bar max to
    // 125000 ms, the unit service positions use.
    if (item.duration > 0) {
      setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    // Reset comes first so a track without saved progress shows zero instead of the previous
    // track's position.
    resetProgress();
    restoreProgress(item.uri);

    updateMenuVisibility();
    refreshMenuItems();

    // Brings buttons, blinking, progress and status in line with the service for the newly shown
    // track.
    syncPlaybackState();

    getActivityTitleForAnalytics();
    // The category embeds the activity name resolved from podcastId; the label is the track title.
    Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
  }

  /**
   * The goto item shows only when the service holds this playlist and the displayed track is not
   * the playlist's current one; the menu is invalidated only on change.
   */
  private void updateMenuVisibility() {
    if (gotoTrackItem != null) {
      boolean wasVisible = gotoTrackItem.isVisible();
      boolean gotoVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
      if (wasVisible != gotoVisible) {
        gotoTrackItem.setVisible(gotoVisible);

        supportInvalidateOptionsMenu();
      }
    }
  }

  private void syncPlaybackState() {
    if (audioService != null) {
      // When the service is not on this track, the play button is shown, blinking stops, and
      // status and progress are left as loadTrack set them.
      boolean ourTrack = isPlayingCurrent();
      updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
      if (!ourTrack) {
        stopBlinking();
        return;
      }
      final AudioService.PlaybackState status = audioService.getPlaybackState();
      if (status == AudioService.PlaybackState.Playing) {
        setupSeekBar();
        stopBlinking();

        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
      } else {
        if (status == AudioService.PlaybackState.Paused) {
          startBlinking();

          showCacheStatus(CacheItem.CacheState.PAUSED);
        } else {

          if (status == AudioService.PlaybackState.Stopped) {
            // If stopped, reset the progress
            resetProgress();
            // Unlike the STATE_CHANGED handler, the saved progress is put back after the reset so
            // a stopped track shows where it was left.
            restoreProgress(getCurrentFile());
            stopBlinking();

            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
          } else if (status == AudioService.PlaybackState.Preparing) {

            stopBlinking();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null) {
                if (item.isRemote()) {
                  if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                    setStatusMessage(Podcast33024_Episode.this.getString(R.string.buffering));
                  }
                }
              }
            }

          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from the audio cache service.
   */
  private AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * Each branch acts only when the broadcast's file is the displayed one, except LOADED, which is
   * matched on the cache file name.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {

        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
        if (filename != null) {
          // Refreshes once either cache file this activity selected has loaded, since downloaded
          // and queued states are unknown before that.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast33024_cache.dat")) {
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            // Queued, so force an immediate refresh
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          // Both completion and already-cached update the menu and status; the position is kept
          // only if the service is playing this track.
          if (filename.equals(getCurrentFile())) {
            // Hide the download progress
            hideDownloadProgress();

            // Downloaded, so force an immediate refresh
            refreshMenuItems();

            showCacheStatus(CacheItem.CacheState.DOWNLOADED);

            if (cacheService != null && playlist != null) {
              // -1 means the audio service is not on this track, so only the state is updated.
              int currentPosition = -1;
              // currentPosition stays -1 unless the service is on this track, and -1 selects the
              // state-only update below.
              if (isPlayingCurrent()) {
                currentPosition = audioService.getPosition();
              }
              if (currentPosition != -1) {
                cacheService.setProgressAndState(filename, currentPosition, CacheItem.CacheState.DOWNLOADED);
              } else {
                cacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            // The deleted message is shown at once and replaced after 4500 ms by the playback or
            // cache state current at that moment.
            setStatusMessage(context.getString(R.string.status_deleted));

            if (uiHandler != null) {
              // The runnable reads the fields when it runs, so it uses whichever services are
              // bound then; after onStop both are null and only refreshMenuItems runs.
              uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      showCacheStatus(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (cacheService != null) {
                      showCacheStatus(cacheService.getState(getCurrentFile()));

                    }
                  } else if (cacheService != null) {
                    showCacheStatus(cacheService.getState(getCurrentFile()));

                  }
                  refreshMenuItems();
                }
              }, 4500);


            }

            // Show a toast
            Toast.makeText(Podcast33024_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            showCacheStatus(CacheItem.CacheState.CANCELLED);

            // Cancelled, so force an immediate refresh
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            // A non-empty error message is shown formatted through error_message; otherwise the
            // generic ERROR status text.
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }

            // Failed, so force an immediate refresh
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
            if (statusName != null) {
              // valueOf requires the STATUS extra to be an exact CacheState constant name.
              CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);

              showCacheStatus(state);

              // Status changed, so force an immediate refresh
              refreshMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Null when not registered; set in onStart and cleared in onStop.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;

  /**
   * Handles the downloader's progress, cancel and error broadcasts for the displayed file;
   * completion is handled through the cache service's DOWNLOADED broadcast instead.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            final long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
            final long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
            // A positive total gives "x of y" text and a progress bar; an unknown total (zero)
            // shows only the bytes received so far.
            if (totalBytes > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
              // Display a progress meter
              final int progressValue = TimeFormatter.toProgressUnits(progress);
              // ProgressBar takes int values, so both long byte counts go through
              // TimeFormatter.toProgressUnits before use.
              final int totalValue = TimeFormatter.toProgressUnits(totalBytes);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalValue);
                downloadProgress.setProgress(progressValue);
                // The bar hides once converted progress is no longer below the converted total.
                downloadProgress.setVisibility((progressValue < totalValue) ? View.VISIBLE : View.GONE);
              }
            } else {
              setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            // Downloading, so force an immediate refresh
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {

            // Cancel shows the CANCELLED status and hides the bar, then refreshes the menu so
            // download is offered again.
            showCacheStatus(CacheItem.CacheState.CANCELLED);

            // Hide the download progress
            hideDownloadProgress();

            // Cancelled, so force an immediate refresh
            refreshMenuItems();
          }
        }
      } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
        if (filename != null && filename.length() > 0) {
          if (filename.equals(getCurrentFile())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }

            // Hide the download progress
            hideDownloadProgress();

            // Failed, so force an immediate refresh
            refreshMenuItems();
          }
        }
      }
    }
  }

  /**
   * Also called from the click and context handlers, where only the event with fixed strings is
   * recorded.
   */
  @Override
  protected String getActivityTitleForAnalytics() {return getString(R.string.Podcast33024_activity_title);}

  @Override
  protected String getActivityTypeForAnalytics() {return "Podcast Episode";}

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes array resource.
    return getResources().getStringArray(com.mivorio.dev5592.app130677.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker with the "material" key for every instance of this activity.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Return true to enable the toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    // Selects the layout that holds the music_controls stub inflated in onCreate.
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onBackPressed() {
    // finish is requested before the default back handling runs.
    finish();
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  @Override
  public void onResume() {
    super.onResume();
  }


  @Override
  protected void onToolbarSwatchReady(int primary, int foreground) {
    // A primary of -1 leaves the backgrounds unchanged, but the foreground is still applied.
    if (primary != -1) {
      toolbarSwatch = primary;
      LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
      if (buttons != null) {
        buttons.setBackgroundColor(toolbarSwatch);
      }
      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarSwatch);
      }
    }
    // Passing -1 through makes applyTintColor use the toolbar theme colour.
    applyTintColor(foreground);
  }

  /**
   * Sets tintColor and applies it to the play and pause icons and the five text views in the
   * controls.
   */
  private void applyTintColor(int newForegroundColor) {

    // -1 means use the toolbar theme's color, if there is one
    if (newForegroundColor == -1) {
      // Resolves the toolbar_theme attribute; 0 means the theme defines none, and tintColor keeps
      // its previous value, initially the semi-opaque white.
      int themeResIdx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResIdx != 0) {
        newForegroundColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResIdx));
        tintColor = newForegroundColor;
      }
    } else {
      // Any value other than -1 is used as given, including colours with zero alpha.
      tintColor = newForegroundColor;
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      // SRC_IN keeps the icon's shape and replaces its colour with the tint.
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(tintColor);
    }
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(tintColor);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(tintColor);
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

}
