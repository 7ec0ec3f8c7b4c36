/*
 * Loads a playlist from a file, expands the current playlist with track data read from
 * string-array resources, and saves it back, reporting each outcome as a LocalBroadcastManager
 * intent. onHandleIntent dispatches queued intents by action on the IntentService worker thread.
 * Every step records its progress through setStatus, which updates the field and persists it to
 * SharedPreferences, so the static helpers can read it without a service instance. The last loaded
 * or expanded playlist is kept in a static field shared with callers, so EXPAND needs a LOAD or
 * setCurrentPlaylist first. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags the running loader or expander for the queued work to check.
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

public class Podcast12449_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single intent and is shared with callers through getCurrentPlaylist;
   * LOAD and EXPAND replace it on success, while SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Starts as UNKNOWN for each instance, while the persisted copy read by getStatus keeps the last
   * value written by any instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Podcast12449_PlaylistManager()
  {
    super("Podcast12449_PlaylistManager");
  }

  /**
   * Returns UNKNOWN until setStatus has stored something; the stored string goes through valueOf,
   * so it must match a PlaylistStatus constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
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
   * A max age of 0 turns off the staleness test in loadPlaylist, so a LOAD built here accepts a
   * file of any age; an intent without the extra gets 86400000 ms (24 hours) instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.LOAD", null, context, Podcast12449_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getPackagePrefix()
  {
    return "com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.";
  }

  /**
   * The field is set before the persisted copy, and the broadcast helpers read this.status, so
   * each caller sets the status before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit blocks until the write finishes, so the persisted status is current before any
        // broadcast that follows.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone so a save is not abandoned, while a pending or running
    // load or expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.LOAD".equals(action))
      {
        // Status becomes LOADING before validation, so a null or empty name moves it from LOADING
        // to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Checked after loadPlaylist returns because a CANCEL can arrive on the main thread
          // during the load; cancellation wins and any playlist that was read is discarded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
          else if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before broadcasting so receivers of PLAYLIST_LOADED find the new playlist
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
      }
      else if ("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.EXPAND".equals(action))
      {
        // With no current playlist this ends in ERROR_EXPANDING and an error broadcast with
        // neither file name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
          int saveAfterExpanding;
          // A null FILENAME passes this test, and savePlaylist then rejects it with ERROR_SAVING;
          // an empty name turns saving off.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          else
            saveAfterExpanding = 0;
          Playlist expanded = null;
          // A CANCEL received before expansion starts ends the request here, before any resources
          // are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the playlist's id and title, and author, image, album and
              // genre are copied onto it before expand so the built playlist keeps them.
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
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so an expansion cancelled partway is
          // reported as CANCELLED_EXPANDING even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read the expanded
              // playlist from getCurrentPlaylist.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the EXPANDED broadcast and sets its own SAVING, SAVED or
            // ERROR_SAVING status, replacing EXPANDED.
            if (saveAfterExpanding != 0)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and does its own checks for a null playlist or empty
        // name.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
      }
      // Cancel requests are handled in onStartCommand.
      else if ("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Returns null for a stale, cancelled, failed or missing file, leaving the reason in status;
   * only a fresh read yields a playlist, which AudioService is also given.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before load, so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maxAge marks older (or future-dated) playlists as stale.
          long age = now - this.loader.timestamp;
          // For example, maxAge 5000 with now 10000 and timestamp 4000 gives age 6000, which is
          // stale; maxAge 0 skips the test entirely.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled load leaves status at LOADING here, and onHandleIntent then reports it as
        // CANCELLED_LOADING.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is caught before its IOException superclass so a missing file gets
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Replaces this.loader with one built around the playlist, which onDestroy spares while status
   * is SAVING. Success broadcasts PLAYLIST_SAVED; a null playlist, a null or empty name, or an
   * IOException falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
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

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Always carries the current status name; FILENAME and PLAYLIST_ID are added only when non-null,
   * so receivers must treat them as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
    // onHandleIntent is still busy with earlier work that checks these flags.
    if ((intent != null) && ("com.mivorio.dev5592.app130677.Podcast12449.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
