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

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread. Each step's status is also written to preferences so the static checks below can read it
 * without an instance.
 */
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
  
  private static Playlist currentPlaylist;
  
  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  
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
  
  private volatile Playlist.PlaylistLoader playlistFile;
  
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistExpander playlistBuilder;
  
  public Podcast34452_PlaylistManager() {
    super("Podcast34452_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist. An intent without this extra falls
   * back to a 24 hour limit instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent intent = new Intent(ACTION_LOAD, null, paramContext, Podcast34452_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, paramString);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile != null)
      try {
        long l1 = System.currentTimeMillis();
        this.playlistFile.load(this, paramString);
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
          return playlist;
        // A negative age means the file's timestamp is ahead of the clock. When a limit is set,
        // that counts as stale too.
        long age = l1 - this.playlistFile.timestamp;
        // A max age of zero or less disables the staleness check.
        if (paramLong > 0L && (age < 0L || age > paramLong)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } 
        // Returns null without a status change when the loader was cancelled. The status then
        // stays as the caller left it.
        playlist = this.playlistFile.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }  
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences(PREF, 0);
    // The stored name must match a PlaylistStatus constant, or valueOf throws
    // IllegalArgumentException.
    return (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) ? 
      PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : 
      playlistStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if (paramPlaylist != null && paramString != null && !"".equals(paramString)) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistFile == null)
            return;
      try {
        this.playlistFile.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, (String)null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    // Stored under the same key that readStatus reads, so isLoading and the other static checks
    // see the current step.
    saveStatusPref("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, paramString);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREF, 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before the next step runs.
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String paramString1, String paramString2) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      intent.putExtra(EXTRA_FILENAME, paramString1); 
    if (paramString2 != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, paramString2); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = readStatus(paramContextWrapper);
    // True while LOADING or EXPANDING.
    return !(playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = readStatus(paramContextWrapper);
    // True while SAVING or EXPANDING.
    return !(playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onDestroy() {
    // A write in progress is not marked cancelled while SAVING, so destroying the service leaves
    // it running.
    if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
      this.playlistBuilder.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if (ACTION_LOAD.equals(str)) {
        setStatus(PlaylistStatus.LOADING);
        str = paramIntent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms = 24 × 60 × 60 × 1000, a one day limit when the extra is absent.
        long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (str == null || "".equals(str)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str, (String)null);
        } else {
          Playlist playlist = loadPlaylist(str, l);
          // Cancellation is checked after loading and wins over any result, so a playlist read
          // before the cancel is dropped.
          if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str, (String)null);
          } else if (playlist == null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, this.status.name());
            intent.putExtra(EXTRA_FILENAME, str);
            this.broadcastManager.sendBroadcast(intent);
          } else {
            if (playlist != null) {
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_LOADED);
              intent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only when a load succeeds.
              currentPlaylist = playlist;
              intent.putExtra(EXTRA_FILENAME, str);
              intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(intent);
            } 
          } 
        } 
      } else if (ACTION_EXPAND.equals(str)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever playlist the last load or setCurrentPlaylist left behind. Without one,
        // the else branch reports ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist playlist1 = null;
          str = playlist.id;
          // All four resource-array ids must be supplied. The default 0 is never a valid resource
          // id, so getStringArray would throw.
          int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String str1 = paramIntent.getStringExtra(EXTRA_FILENAME);
          boolean bool = false;
          // A null filename still reads the flag. savePlaylist then reports ERROR_SAVING instead
          // of writing.
          if (!"".equals(str1))
            bool = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (this.playlistBuilder != null) {
                  String[] arrayOfString4 = resources.getStringArray(i);
                  String[] arrayOfString3 = resources.getStringArray(j);
                  String[] arrayOfString2 = resources.getStringArray(k);
                  String[] arrayOfString1 = resources.getStringArray(m);
                  this.playlistBuilder.author = playlist.author;
                  this.playlistBuilder.description = playlist.description;
                  this.playlistBuilder.imageUrl = playlist.imageUrl;
                  this.playlistBuilder.link = playlist.link;
                  playlist1 = this.playlistBuilder.expand(arrayOfString4, arrayOfString3, arrayOfString2, arrayOfString1).build();
                } 
              } 
            } 
          } 
          // A builder cancelled during build overrides the result, and nothing is broadcast as
          // expanded or saved.
          if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, str);
            return;
          } 
          if (playlist1 != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist1 != null) {
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent.addCategory("android.intent.category.DEFAULT");
              // Later SAVE intents and getCurrentPlaylist see the expanded playlist from here on.
              currentPlaylist = playlist1;
              intent.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
              this.broadcastManager.sendBroadcast(intent);
            } 
            // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (bool)
              savePlaylist(playlist1, str1); 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, str);
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        } 
      } else if (ACTION_SAVE.equals(str)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      } else {
        // Cancelling is handled in onStartCommand.
        ACTION_CANCEL.equals(str);
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if (ACTION_CANCEL.equals(str)) {
        // Once set, the flag stays set for this instance, so intents still queued here are
        // reported as cancelled.
        this.cancelled = true;
        if (this.playlistFile != null)
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        if (this.playlistBuilder != null)
          this.playlistBuilder.cancel(); 
        // Runs on the main thread while onHandleIntent works on the worker thread, which is why
        // these fields are volatile.
        stopSelf();
      } 
    } 
    // The superclass queues every intent, including CANCEL, for onHandleIntent.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
