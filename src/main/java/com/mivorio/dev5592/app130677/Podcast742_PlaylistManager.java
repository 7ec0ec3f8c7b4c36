/*
 * Loads, expands and saves one playlist on IntentService's worker thread, which handles LOAD,
 * EXPAND and SAVE intents one at a time. The playlist lives in a static field that callers also
 * reach through setPlaylist and getPlaylist. Progress is held in SharedPreferences so other
 * components can query it through getStatus. Results go out as local broadcasts. EXPAND and SAVE
 * act on whatever the static field holds, so they need an earlier LOAD or setPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, so it can reach a load or expand already running on
 * the worker.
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

public class Podcast742_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance. A successful LOAD or EXPAND writes it, and
   * so does setPlaylist. EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled = false;
  /**
   * In-memory mirror of the persisted status, kept in step by setStatus. Its name is copied into
   * error and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader for both loading and saving, so onDestroy checks the status to tell which job
   * it is doing.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private LocalBroadcastManager broadcastManager = null;
  
  public Podcast742_PlaylistManager()
  {
    super("Podcast742_PlaylistManager");
  }
  
  public static String getPrefix()
  {
    return "com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.";
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. The stored text must be a PlaylistStatus
   * constant name, as storeStatus writes it.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    // This file name must match the one in storeStatus.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.LOAD", null, context, Podcast742_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the freshness check, overriding the one-day default (86400000 ms)
    // used in onHandleIntent.
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Lets a caller supply the playlist that a later EXPAND or SAVE will use, without loading it.
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  /* A maxAge of 0 or less accepts a cached playlist of any age. */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Kept in the field so that CANCEL or onDestroy can mark the loader cancelled while load runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before loading, so the age is measured from when the load began.
        long currentTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = currentTime - this.loader.timestamp;
          // With maxAge 86400000 and a timestamp 100000000 ms old, the age exceeds maxAge, so the
          // result is STALE and null is returned. A negative age, from a timestamp in the future,
          // is also stale. With maxAge 0 or less the check is skipped.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio side is told before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          // A cancelled load sets no status here and returns null; onHandleIntent then records
          // CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // Kept apart from read errors so that receivers of PLAYLIST_NOT_LOADED can tell a missing
        // file from a failed read.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Sends the current status field, so callers set the status first. It needs the broadcastManager
   * from onCreate.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips to ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from a load. The SAVING status set just before keeps onDestroy
      // from cancelling this save.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached on invalid input or when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void storeStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here because every broadcast path in onHandleIntent uses it, and onCreate runs before
    // any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running; only a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.LOAD".equals(action))
      {
        // Stored before the filename is checked, so isLoadingOrExpanding reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loading whatever the outcome, so a cancel discards even a loaded playlist
        // and leaves currentPlaylist unchanged.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Assigned before the broadcast, so a receiver calling getPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as set by
        // loadPlaylist.
        notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes whatever is in the shared field; null gives ERROR_EXPANDING with an error
        // broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, since "".equals(null) is false. savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL that arrived before this point stops the expand before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in the field for cancellation. The source playlist's author, image, album and
            // genre are copied onto the expander, which builds from four parallel resource arrays.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = playlist.author;
              playlistExpander.imageUrl = playlist.imageUrl;
              playlistExpander.album = playlist.album;
              playlistExpander.genre = playlist.genre;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel during expand discards the built playlist and leaves currentPlaylist as it was.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast, so receivers and a chained save see the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The status then moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and
            // a second broadcast follows the EXPANDED one.
            savePlaylist(expandedPlaylist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
        return;
      }
      /* CANCEL is handled in onStartCommand. */
      if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.CANCEL".equals(action)) {
        return;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so it can flag a load or expand already
    // running on the worker. stopSelf then leads to onDestroy, and the queued CANCEL itself does
    // nothing in onHandleIntent.
    if ((intent != null) && ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
