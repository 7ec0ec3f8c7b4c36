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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread, stores its
 * status in SharedPreferences so the static queries work without an instance, and reports results
 * through LocalBroadcastManager.
 */
public class Podcast_1603484167_c89ec42961_PlaylistManager
  extends IntentService
{
  /**
   * Shared by the whole process and replaced only after a successful, uncancelled load or
   * expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it must be
   * volatile; nothing here ever resets it to false.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1603484167_c89ec42961_PlaylistManager()
  {
    super("Podcast_1603484167_c89ec42961_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets the
   * one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.LOAD", null, paramContext, Podcast_1603484167_c89ec42961_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, or when the header read reports
   * cancel or error. On cancel the status is left as LOADING, which the caller set.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The clock is read before the header, so the age counts from the start of the load.
        long l2 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 10000, savedTime 4000 gives an age of 6000. With a max age of 5000 the
          // file is STALE.
          long l1 = l2 - this.loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must stay above IOException because FileNotFoundException is a subclass of
        // it.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Gives UNKNOWN if no status was ever saved. The file name and the "STATUS" key must match those
   * used by setStatus and saveStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws on a string that is not a constant name. Stored values always come from
      // name().
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Action strings are this prefix plus "action.X" and broadcasts are this prefix plus
   * "broadcast.X". Extra keys use a shorter prefix.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the last persisted status, not the state of a running instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        if (false) {
          throw (IOException)null;
        }
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both on invalid arguments and after a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The field feeds this instance's broadcasts, and the preference feeds readStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  /**
   * The STATUS extra carries the current status, so call setStatus before this method.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes before returning, so the status is on disk before the next step starts.
        localEditor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent relies on this, and onCreate always runs before it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only a running or pending load is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.LOAD".equals(str1))
      {
        // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the extra is absent.
        long l = paramIntent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // A cancelled load ends in CANCELLED_LOADING even if a playlist was read, and it never
          // becomes currentPlaylist.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Assigned before the broadcast so receivers that call getCurrentPlaylist see the
                // new list.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", str2);
                localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcastManager.sendBroadcast(localIntent);
              }
              return;
            }
            // The STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
            // left.
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        // A missing or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on currentPlaylist. Without one it ends in ERROR_EXPANDING with no playlist
        // id.
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String str3 = localPlaylist.id;
          int i = 0;
          // All four array ids must be supplied. The default 0 is not a valid resource, and
          // getStringArray throws Resources.NotFoundException on it.
          int j = paramIntent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
          // A null filename passes this test and is then rejected by savePlaylist with
          // ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            i = 1;
          }
          Playlist localExpandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            localExpandedPlaylist = null;
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.description = localPlaylist.description;
                localExpander.imageUrl = localPlaylist.imageUrl;
                localExpander.author = localPlaylist.author;
                localExpander.link = localPlaylist.link;
                localExpandedPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localExpandedPlaylist = null;
              }
            }
            else
            {
              localExpandedPlaylist = null;
            }
          }
          else
          {
            localExpandedPlaylist = null;
          }
          // Cancellation is checked before the result, so a cancelled expansion never replaces
          // currentPlaylist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localExpandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist);
            if (localExpandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast, just as in LOAD.
              currentPlaylist = localExpandedPlaylist;
              localIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (i != 0)
            {
              // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
              // and SAVED, or to ERROR_SAVING.
              savePlaylist(localExpandedPlaylist, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.SAVE".equals(str1))
      {
        // Saves currentPlaylist. If it is null the result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
      "com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while
   * onHandleIntent is busy. Queued, it would wait behind the work it cancels. The intent still
   * goes to super and does nothing there.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev5592.app130677.Podcast_1603484167_c89ec42961.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
