/*
 * Runs playlist loading, expansion and saving as queued requests on the worker thread that
 * IntentService provides, and reports each outcome through local broadcasts. Each request first
 * records a PlaylistStatus, both in a field and in private shared preferences, so other components
 * can poll it through the static is… helpers. The static currentPlaylist is the hand-off between
 * requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it. A CANCEL request acts at once
 * in onStartCommand on the main thread, setting flags that the worker-thread handlers check after
 * their long steps.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35813_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate, so every broadcast sent from onHandleIntent already has a manager to use.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each EXPAND request and kept afterwards, so onStartCommand and onDestroy can
   * cancel an expansion that is still running.
   */
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Holds the loader or saver of the latest LOAD or SAVE request; onStartCommand and onDestroy
   * mark it CANCELLED from another thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast35813_PlaylistManager()
  {
    super("Podcast35813_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist; a
   * LOAD intent without this extra gets a one-day default instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.LOAD", null, context, Podcast35813_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on every failure path, and the status it has written tells the caller why:
   * NOT_FOUND, STALE or ERROR_LOADING. On cancellation it leaves the status at LOADING, and
   * onHandleIntent then checks the flags itself.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null) {
      return playlist;
    }
    try
    {
      // The time is taken before the load, so a slow load does not add to the computed age.
      long now = System.currentTimeMillis();
      this.playlistFile.load(this, fileName);
      if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed())) {
        if (!this.playlistFile.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      // Example: now 1000, timestamp 400, so age 600; with maxAgeMillis 500 the playlist is STALE,
      // and with 0 it is read whatever its age.
      long age = now - this.playlistFile.timestamp;
      // a positive max age rejects playlists that are too old or dated in the future
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = this.playlistFile.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears about the playlist here, before onHandleIntent stores it as
      // currentPlaylist.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, which lets callers outside the service query
   * progress; the preferences name must stay equal to the one in writeStatus. valueOf throws if
   * the stored text names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast35813." + "PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      boolean hasStatus = preferences.contains("STATUS");
      if (hasStatus) {
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  /**
   * Returns the namespace shared by the action and broadcast names below; the extra keys use a
   * different prefix without the Podcast35813 part.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev5592.app130677.Podcast35813." + "PlaylistManager" + ".";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING with
   * an error broadcast. The success path returns early, so only failures reach the last two lines.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // A new loader built around the playlist replaces any loader left from a LOAD, so cancelling
      // in onStartCommand targets this save.
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        // never taken; keeps the IOException handler below legal
        if (false) {
          throw (IOException) null;
        }
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException e)
      {
        // An IOException falls through to the ERROR_SAVING report below.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }
  
  /**
   * Receivers learn which step failed from the STATUS extra, so setStatus must be called before
   * this method.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Keeps the in-memory status, which the broadcasts carry, in step with the persisted one that
   * readStatus returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }
  
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after this sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Each helper reads the persisted status, so it reports the last state written even when the
   * service is not running.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A running save is left alone, because the loader is marked cancelled only when the status is
   * not SAVING; a pending or running expansion is always cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning()))) {
      this.playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored without touching the status.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is written before the name is checked, so isLoadingOrExpanding is true for the
      // whole request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation outranks whatever loadPlaylist returned, even a playlist it loaded.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      // The STATUS extra passes the loader's reason (NOT_FOUND, STALE or ERROR_LOADING) to
      // receivers.
      if (playlist == null)
      {
        Intent notLoaded = new Intent();
        notLoaded.setAction("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory("android.intent.category.DEFAULT");
        notLoaded.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
        notLoaded.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoaded);
        return;
      }
      if (playlist != null)
      {
        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        loaded.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        loaded.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(loaded);
      }
      return;
    }
    if ("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on the playlist left by an earlier LOAD or EXPAND; without one it fails
      // straight away.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String playlistId = source.id;
      // All four array ids must be supplied: 0 is not a valid resource id, and getStringArray
      // throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A missing name is null, not empty, so it can still ask for a save; savePlaylist then
      // rejects the null name and reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistBuilder = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.playlistBuilder != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander starts with the source's id and title, and these four fields copy the
            // rest of the source's metadata before the arrays are expanded.
            Playlist.PlaylistExpander builder = this.playlistBuilder;
            builder.author = source.author;
            builder.imageUrl = source.imageUrl;
            builder.album = source.album;
            builder.genre = source.genre;
            expanded = builder.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The builder is checked again because a CANCEL may arrive while expand runs on this thread.
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the source playlist, and only after that is currentPlaylist
        // replaced by the expanded one, whose id is broadcast.
        AudioService.onPlaylistExpanded(source);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // Saving runs on this same request, so the saved playlist is exactly the one just
          // broadcast.
          savePlaylist(expanded, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist writes SAVING again; setting it here also stops onDestroy from cancelling the
      // loader during the save.
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, fileName);
      return;
    }
    if ("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.CANCEL".equals(action))
    {
      // handled in onStartCommand
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
   * request is still being handled. super still queues the CANCEL intent, and onHandleIntent then
   * does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev5592.app130677.Podcast35813.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistBuilder != null) {
        this.playlistBuilder.cancel();
      }
      // Calling stopSelf leads to onDestroy, which cancels any loader or expander still active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
