/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a playlist file
 * through Playlist.PlaylistLoader, an expand intent rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander, and a save intent writes the current
 * playlist back to a file. Each outcome is announced through LocalBroadcastManager. A loaded or
 * expanded playlist is kept in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Every status change goes through setStatus, which
 * writes both a volatile field and SharedPreferences, so the static helpers can report LOADING,
 * SAVING or EXPANDING without a service instance.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast34452_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager.";
  
  private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
  
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Shared by every instance and by callers outside the service; here it is replaced only after a
   * successful load or expansion, or through setCurrentPlaylist, and a failure leaves it
   * unchanged.
   */
  private static Playlist currentPlaylist;
  
  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  
  /**
   * Written on the worker thread and read when building broadcasts; volatile so that onDestroy on
   * the main thread sees a current SAVING value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  private static final String PREF = "com.mivorio.dev5592.app130677.Podcast34452.PlaylistManager";
  
  private static final String PREF_STATUS = "STATUS";
  
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  
  /**
   * Holds the most recent loader, whether for a load or a save; volatile because onStartCommand
   * and onDestroy read it on the main thread and cancel it by setting its state.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  
  /**
   * Set only by a cancel intent and never reset, so once true it marks every later load or
   * expansion handled by this service instance as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * The expander from the latest expansion is kept after it finishes, so a later load also checks
   * its cancelled flag.
   */
  private volatile Playlist.PlaylistExpander playlistBuilder;
  
  public Podcast34452_PlaylistManager() {
    super("Podcast34452_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted however
   * old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34452_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the playlist read from filename, or null after setting ERROR_LOADING, STALE or
   * NOT_FOUND. The time is taken before load, so age is measured from the start of the request; on
   * success the status becomes FRESH and AudioService is told before the playlist is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile != null)
      try {
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A failed load has already set ERROR_LOADING above, while a cancelled one returns with no
        // status of its own so that onHandleIntent can report CANCELLED_LOADING.
        if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
          return playlist;
        // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give an age of
        // 90,000,000, which is stale; a timestamp later than now gives a negative age, which is
        // also stale.
        long age = now - this.playlistFile.timestamp;
        // A max age of zero or less disables the staleness check.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } 
        // Returns null without a status change when the loader was cancelled. The status then
        // stays as the caller left it.
        playlist = this.playlistFile.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }  
    return null;
  }
  
  /**
   * Falls back to UNKNOWN when setStatus has never written the preference; the stored string must
   * be a PlaylistStatus name, as saveStatusPref writes it.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    return (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) ? 
      PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : 
      playlistStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast carrying the filename. The new loader replaces playlistFile, and because
   * status is SAVING, onDestroy leaves this write running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null)
            return;
      try {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The in-memory field is updated first, then the value is committed under key STATUS so that
   * static readers in other components see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPref("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit blocks until the value is stored; if the preferences or the editor is null, the write
   * is skipped.
   */
  private void saveStatusPref(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREF, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Carries the current status name so receivers can tell which failure occurred, for example
   * CANCELLED_LOADING or ERROR_SAVING; the filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename); 
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while a load or an expansion is in progress, judged from the persisted status.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return !(playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, since every broadcast helper sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * EXPANDING counts here because an expansion can end in a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return !(playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onDestroy() {
    // A running or pending load is cancelled by forcing its state, but a save (status SAVING) is
    // left alone so the file write is not cut short; a running or pending expansion is cancelled
    // as well.
    if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
      this.playlistBuilder.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the max age defaults to 86,400,000 ms, which is 24 hours;
        // createLoadIntent always sets it to 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a playlist read just before a cancel is
          // dropped and CANCELLED_LOADING is reported instead.
          if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // The status extra carries what loadPlaylist set, so receivers can tell a stale file
            // from a missing or unreadable one.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          } else {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before broadcasting, so a receiver that calls getCurrentPlaylist already
              // sees the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            } 
          } 
        } 
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static field, so a setCurrentPlaylist call during expansion
        // does not change what is expanded.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          String playlistId = playlist.id;
          // A missing resource id defaults to 0; the four arrays go to expand together, in the
          // order files, titles, descriptions, track types.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // An empty filename turns saving off; a null filename still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The id and title are passed in directly, and the author, description, image URL
                // and link are copied from the current playlist, so they carry over to the
                // expanded result.
                this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (this.playlistBuilder != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.playlistBuilder.author = playlist.author;
                  this.playlistBuilder.description = playlist.description;
                  this.playlistBuilder.imageUrl = playlist.imageUrl;
                  this.playlistBuilder.link = playlist.link;
                  expandedPlaylist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                } 
              } 
            } 
          } 
          // Checked after expand returns, because cancel() from onStartCommand or onDestroy can
          // land while expand is running.
          if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; currentPlaylist is
            // replaced afterwards, just before the broadcast.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            } 
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // first, then PLAYLIST_SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename); 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } 
      } else if (ACTION_SAVE.equals(action)) {
        // Setting SAVING before savePlaylist checks its arguments makes isSavingOrExpanding true
        // for the whole request.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else {
        // Cancelling is handled in onStartCommand.
        ACTION_CANCEL.equals(action);
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, not in the worker queue, so a cancel
    // reaches a load or an expansion already in progress; the intent still goes to super and is
    // queued, where onHandleIntent does nothing with it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.playlistFile != null)
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        if (this.playlistBuilder != null)
          this.playlistBuilder.cancel(); 
        // Stopping the service leads to onDestroy, which again cancels any load or expansion that
        // is still running or pending.
        stopSelf();
      } 
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
