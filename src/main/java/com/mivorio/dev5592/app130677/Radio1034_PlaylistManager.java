/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. It also persists its current status in SharedPreferences, so
 * other components can query it through the static helpers. onStartCommand handles cancel requests
 * on the main thread right away: it sets a flag and cancels any loader or expander in flight,
 * while onHandleIntent works through queued load, expand and save intents one at a time. A
 * successful load or expand replaces the static current playlist, which save and expand then read.
 * Expand builds a full playlist from four string-array resources and can chain a save.
 */
package com.mivorio.dev5592.app130677;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Radio1034_PlaylistManager extends android.app.IntentService {
  /**
   * Written on the worker thread and read on the main thread by onDestroy, which is why it is
   * volatile; it is also the value sent in the STATUS extra of error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Replaced by each load or save; onStartCommand and onDestroy mark whichever one is current as
   * cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel intent and never reset in this instance, so every load or expand still
   * queued behind the cancel ends as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * Assigned in onCreate, so it exists before any intent is handled; every broadcast goes through
   * it and stays within the app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio1034_PlaylistManager() {
    super("Radio1034_PlaylistManager");
  }

  /**
   * Action and broadcast names share this prefix, but the extras use a different prefix that lacks
   * the "Radio1034" segment.
   */
  public static String getPrefix() {
    return "com.mivorio.dev5592.app130677." + "Radio1034.PlaylistManager.";
  }

  static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677." + "PlaylistManager.extra.";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * These helpers read the persisted status rather than the instance field, so they work from any
   * component and report the last status written, even after the service has stopped.
   */
  static boolean isExpanding(android.content.ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  private static final String PREFS_NAME = "com.mivorio.dev5592.app130677." + "Radio1034.PlaylistManager";

  /**
   * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(android.content.ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
      String tempStatus = "STATUS";
      if (prefs.contains(tempStatus)) {
        status = PlaylistStatus.valueOf(prefs.getString(tempStatus, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * The STATUS extra carries whatever status is set at the time of the call, so each caller sets
   * the matching error status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns a playlist only when the file loads and is fresh. Every other outcome returns null and
   * leaves the reason in status: NOT_FOUND, STALE or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before loading, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
          // nothing to load
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long ageMillisecs = now - playlistStore.timestamp;
          // A max age of 0 or less turns the check off. For example, with a max age of 1000 and a
          // timestamp 1500 ms before now, the age is 1500 > 1000, so the result is STALE. A
          // negative age, meaning the timestamp lies in the future, also counts as stale.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (java.io.FileNotFoundException e) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The max age is set to 0 so the staleness check is skipped; without this extra, onHandleIntent
   * would use a default of one day.
   */
  static Intent createLoadIntent(android.content.Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio1034_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast. Otherwise the status stays SAVING during the write, which keeps onDestroy from
   * cancelling the loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (java.io.IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // The loader is left alone while saving so a write in progress is not cut short; the expander
    // is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent origIntent) {
    if (origIntent != null) {
      final String action = origIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = origIntent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the default of 86400000 ms, which is one day, applies.
        final long maxAgeMillisecs = origIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked after loading. A cancel that arrives mid-load yields
        // CANCELLED_LOADING even when a playlist was read, and currentPlaylist is then left
        // unchanged.
        if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else {
          if (playlist != null) {
            // broadcast load success
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else {
            // broadcast load failure
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status holds the reason that loadPlaylist recorded.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion needs a playlist already set as current, usually from a prior load. It
        // supplies the id, title and metadata that the expander copies.
        Playlist playlistDesc = getCurrentPlaylist();
        if (playlistDesc != null) {
          String abortPlaylistId = playlistDesc.id;
          // Each resource id defaults to 0, which getStringArray rejects, so callers must supply
          // all four.
          int filesResId = origIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = origIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = origIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = origIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = origIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. savePlaylist then reports ERROR_SAVING after the
          // expansion has succeeded.
          boolean saveAfterExpanding = !"".equals(filename) && origIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistDesc.id);
            return;
          }
          else if (playlistDesc != null) {
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlistDesc.id, playlistDesc.title);
              if (playlistExpander != null) {
                // The four arrays are passed in parallel to expand, one entry per track.
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.author = playlistDesc.author;
                playlistExpander.imageUrl = playlistDesc.imageUrl;
                playlistExpander.description = playlistDesc.description;
                playlistExpander.genre = playlistDesc.genre;
                playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion takes priority over any playlist the expander returned.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, abortPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the descriptor playlist, not the expanded one.
            AudioService.onPlaylistExpanded(playlistDesc);
            if (playlist != null) {
              // broadcast expand success
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one, so a later ACTION_SAVE writes the
              // expanded version.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
            // The save runs within the same intent. The status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING, and the save broadcast follows the expanded
            // broadcast.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, abortPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist may overwrite this status with ERROR_SAVING when the playlist or filename
        // is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), origIntent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel takes effect even while
   * the worker is busy with another intent. The cancel intent is still passed to super and later
   * reaches onHandleIntent, which ignores it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          // Setting the state directly marks the loader cancelled. loadPlaylist then reports
          // ERROR_LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
