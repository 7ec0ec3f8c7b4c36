/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, choosing the job by intent action, and reports results as local broadcasts within the
 * app. Each status change is kept in a field and also committed to private shared preferences, so
 * other components can query progress through readStatus and the is helpers without binding to the
 * service. The last loaded or expanded playlist sits in a static cache that EXPAND and SAVE read,
 * so those actions need a prior successful load or a setCachedPlaylist call. CANCEL is acted on in
 * onStartCommand, where it flags the job that is already running.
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

/**
 * Intents are handled serially by IntentService, so a CANCEL can only reach a running job through
 * onStartCommand, which runs on the main thread while the worker is busy.
 */
public class Podcast_1617132364_80ee3b13f6_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is built from this prefix, while extras use a separate prefix,
   * so senders and receivers must use these constants rather than rebuilding the strings.
   */
  static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.";
  static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
  /**
   * Name of the private preferences file holding the single STATUS key; writeStatus and readStatus
   * must use the same name.
   */
  private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Static, so the playlist outlives each service instance and is shared with callers of
   * getCachedPlaylist and setCachedPlaylist; inside this class it is replaced only after a
   * successful load or expansion.
   */
  private static Playlist cachedPlaylist = null;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class resets it, so once set it holds for the rest of this
   * instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * The expander and the loader below keep the current or last job so that onStartCommand and
   * onDestroy, on the main thread, can cancel it mid-run.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read it
   * to report why a request failed.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1617132364_80ee3b13f6_PlaylistManager()
  {
    super("Podcast_1617132364_80ee3b13f6_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept the saved file however old it is; a LOAD intent
   * without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent loadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1617132364_80ee3b13f6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, stale or unreadable, or when the loader stops right
   * after opening. A loader that failed sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try
    {
      // Taken before load, so the age compares loader.timestamp with the moment loading began.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      // A cancelled loader that has not failed leaves the status at LOADING and returns null;
      // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
      if ((!loader.isCancelled()) && (!loader.hasFailed()))
      {
        // Example: with the one-day maximum of 86400000 and a timestamp 36 hours old, age is
        // 129600000, which exceeds it, so the file is marked STALE and not read; a timestamp later
        // than now gives a negative age and is STALE too.
        long age = now - loader.timestamp;
        // a non-positive maximum age accepts a saved playlist of any age
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          // Read only after the age check passes, and AudioService is told before onHandleIntent
          // caches and broadcasts the playlist.
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException notFound)
    {
      // A missing file is kept apart from other I/O failures so the not-loaded broadcast can carry
      // NOT_FOUND.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // With no stored value the result is UNKNOWN; stored strings come from the enum name written
    // by writeStatus, which valueOf maps back.
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String actionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static void setCachedPlaylist(Playlist playlist)
  {
    cachedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist (nothing cached yet), a null or empty file name, or an IOException all fall
    // through to ERROR_SAVING with an error broadcast; only a completed save reports SAVED.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    // commit writes synchronously, so a reader in another component sees the new status as soon as
    // setStatus returns.
    writeStatus("STATUS", playlistStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    // As on the other broadcasts in this class, a receiver's IntentFilter must list the DEFAULT
    // category as well as the action to match.
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(intent);
  }
  
  // persists the status so that other components can query it through readStatus
  private void writeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name as the failure reason, so setStatus must run first; file name
   * and playlist id are added only when non-null, which is why expand errors pass null for the
   * file and load errors null for the id.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * True for LOADING or EXPANDING as read from preferences, not from a running instance;
   * isSavingOrExpanding below works the same way for SAVING or EXPANDING.
   */
  static boolean isLoadingOrLoaded(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every handler sends through this broadcaster, and onCreate runs before any onHandleIntent
    // call, so it is set by then.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader used for saving is left alone so stopping the service does not mark a save as
    // cancelled; any other pending or running loader is cancelled by setting its state directly.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Written before the file name is checked, so a request without a file name shows LOADING
        // briefly before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over the load result: if the service flag, the loader or an expander
          // left from an earlier expand reports cancelled, the outcome is CANCELLED_LOADING with
          // an error broadcast even when a playlist was read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The cache changes only on success, so a failed or stale load keeps any earlier
              // playlist for EXPAND and SAVE.
              cachedPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With nothing cached the request ends below with ERROR_EXPANDING and an error broadcast
        // carrying neither file name nor id.
        Playlist current = cachedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test, so with the save extra set savePlaylist is still
          // called and then reports ERROR_SAVING; only an empty name turns saving off here.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // A CANCEL that arrived before this job started is caught here, before any resources are
          // read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expand runs so onStartCommand or onDestroy can cancel
              // it during expansion.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = current.author;
                playlistExpander.description = current.description;
                playlistExpander.imageUrl = current.imageUrl;
                playlistExpander.link = current.link;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after expand returns, so a cancel during expansion discards the result even
          // when build produced a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the cache switches to
            // the expanded one just after.
            AudioService.onPlaylistExpanded(current);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            cachedPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(expandedIntent);
            // The expanded broadcast goes out before saving, so receivers can see
            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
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
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist writes SAVING again and reports ERROR_SAVING when the cache or file name is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
    // busy with an earlier request that checks the flags set here; the CANCEL intent is still
    // passed to super and later ignored by onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
