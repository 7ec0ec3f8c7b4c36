/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * playlist in a static field that outlives each service instance. LOAD reads a file into that
 * field, EXPAND rebuilds it from string-array resources, and SAVE writes it out, so EXPAND and
 * SAVE depend on an earlier LOAD or setCurrentPlaylist. Each step records a status both in a field
 * and in SharedPreferences, where the static helpers read it without a service reference. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name. CANCEL is caught
 * in onStartCommand on the main thread and flags whatever loader or expander the worker is
 * running.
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

public class Podcast_1603484167_c89ec42961_PlaylistManager
  extends IntentService
{
  /**
   * Set by a successful load or expand and read by expand and save. Because it is static, it
   * survives the service stopping between intents.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
   * set to true, so later intents handled by the same instance see it too.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy cancel this from the main thread while the
   * worker thread may be using it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the persisted STATUS value; broadcasts send this field's name as their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1603484167_c89ec42961_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Podcast_1603484167_c89ec42961_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist. An intent without this extra falls
   * back to 86400000 ms (24 hours) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.LOAD", null, context, Podcast_1603484167_c89ec42961_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, or when the header read reports
   * cancel or error. On cancel the status is left as LOADING, which the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field so a CANCEL or onDestroy can reach the running loader.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before load runs, so age is measured from the start of the load. For
        // example, a timestamp 1000 ms before now with a max age of 86400000 gives an age of 1000,
        // which is accepted.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The body is read only after the header passes the cancel, failure and age checks.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file maps to NOT_FOUND; every other IOException maps to ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the same preferences file that saveStatus writes. The stored string always comes from
   * name(), so valueOf maps it back; an absent key yields UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The shared start of every action and broadcast string used in this class, followed by
   * "action." or "broadcast.".
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Like the two helpers below, this reflects the last persisted status. A status written before
   * the service stopped stays until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
   * IOException, it ends with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field, but onDestroy skips cancelling the loader while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        if (false) {
          throw (IOException)null;
        }
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // A null filename is simply left out of the error broadcast.
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field and the preferences together so broadcasts and the static queries agree.
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  /**
   * The STATUS extra is read from the field, so callers set the status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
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
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.LOAD".equals(action))
      {
        // Set first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation from any source (the service flag, the loader or the expander) overrides
          // the result and ends in CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist becomes current before the broadcast, so receivers can fetch it
                // with getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            // The STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
            // left.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename never reaches loadPlaylist.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever an earlier load or setCurrentPlaylist left in the static
        // field.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // The four IDs must name string-array resources; they are resolved with getStringArray
          // below.
          int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, because "".equals(null) is false, and savePlaylist
          // then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = 1;
          }
          Playlist expandedPlaylist;
          // A cancel that arrived before expansion starts ends here, before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the source id and title, and the remaining metadata is copied
              // from the source playlist before the arrays are expanded.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.link = sourcePlaylist.link;
                // The four arrays are passed together, and build produces the new playlist.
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
          // A cancel during expansion wins even when a playlist was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the source as current before the broadcast; the
              // save below writes this expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding != 0)
            {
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
        // Reached when no current playlist exists, so neither filename nor id is available for the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current; savePlaylist sets SAVING again itself.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
      "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can flag work already
    // running on the worker thread.
    if ((intent != null) && ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The CANCEL intent is still passed to super and queued, where onHandleIntent matches no
      // action and does nothing.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
