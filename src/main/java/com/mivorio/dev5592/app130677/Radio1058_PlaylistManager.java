/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast whose action starts with a shared prefix. The current playlist
 * lives in a static field that other code reads and replaces through getCurrentPlaylist and
 * setCurrentPlaylist, and a successful load or expand replaces it. Each status change is written
 * both to a volatile field and to private shared preferences, so other components can check
 * progress through readStatus and its helpers without binding to the service. A CANCEL action is
 * handled in onStartCommand, ahead of the request queue, and flags the current loader and expander
 * so the worker reports a cancelled status.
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

public class Radio1058_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist stays with the class rather than with one service instance and can be
   * read after the service has been destroyed.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * readers outside the service use the copy in preferences instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand cancels the loader and expander on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL request; checked after a load finishes and before an expansion starts.
   */
  private volatile boolean cancelled;

  public Radio1058_PlaylistManager()
  {
    super("Radio1058_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when the STATUS key is absent. Enum.valueOf throws IllegalArgumentException if
   * the stored string is not the name of a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus retValue = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
            wrapper.getSharedPreferences("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager",
                    Context.MODE_PRIVATE);

    if ((prefs != null) && (prefs.contains("STATUS"))) {
      retValue =
              PlaylistStatus.valueOf(PlaylistStatus.class,
                      prefs.getString("STATUS",
                              PlaylistStatus.UNKNOWN.name()));
    }

    return retValue;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) ||
            (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Both helpers read preferences on each call, so they reflect the last committed status of any
   * service instance.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) ||
            (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Actions and broadcasts are this prefix plus a suffix, for example prefix + "action.LOAD" or
   * prefix + "broadcast.ERROR".
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev5592.app130677.Radio1058.PlaylistManager.";
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }

  /**
   * commit writes synchronously, so the new status is stored before the broadcast that follows it
   * is sent, and a receiver calling readStatus sees the matching value.
   */
  private void saveStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev5592.app130677.Radio1058.PlaylistManager",
                    Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The STATUS extra copies the current status, so callers call setStatus first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The parameter hides the static field of the same name. A null playlist, or a null or empty
   * filename, skips the write and goes straight to ERROR_SAVING.
   */
  private void savePlaylist(Playlist currentPlaylist, String filename)
  {
    boolean ioError = false;
    if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the shared loader with one wrapping this playlist is what onDestroy checks;
      // while the status is SAVING it leaves this loader running.
      loader = new Playlist.PlaylistLoader(currentPlaylist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        ioError = true;
      }
    } else {
      ioError = true;
    }
    if (ioError) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is only marked cancelled when no save is underway, so a write in progress is left
    // to finish.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null)
              && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

    }

    if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; buildLoadIntent
        // passes 0, which turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);// 1 day

        Playlist loadedPlaylist = null;
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation wins over the result, so a playlist read just before a cancel is dropped
          // and reported as CANCELLED_LOADING.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                  ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (loadedPlaylist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast);
            } else {

              if (loadedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending so a receiver calling getCurrentPlaylist already gets
                // the loaded playlist.
                currentPlaylist = loadedPlaylist;
                broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          }
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static field, so a setCurrentPlaylist call during expansion
        // does not change the input.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null) {
          String currentPlaylistId = playlist.id;

          // Each resource id defaults to 0 when its extra is missing; getStringArray then throws
          // Resources.NotFoundException, which is not caught here.
          int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");

          boolean savePlaylist = false;
          // Only an empty string turns saving off; a null filename still lets the flag through,
          // and savePlaylist then reports ERROR_SAVING.
          if (!("".equals(filename))) {
            savePlaylist = intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              // The expander takes its id and title from the source playlist and copies the
              // remaining metadata below, then expands the four string arrays together.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] items = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] description = resources.getStringArray(descResId);
                String[] types = resources.getStringArray(typesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                expandedPlaylist = expander.expand(items, titles, description, types).build();
              }
            }

          }

          // An expander cancelled from onStartCommand while expand ran is reported as
          // CANCELLED_EXPANDING even if a playlist was built.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);

            // Saving runs after the EXPANDED broadcast, and its status (SAVED or ERROR_SAVING)
            // then replaces EXPANDED in preferences.
            if (savePlaylist)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action));
    }
  }

  /**
   * Leaves one of four outcomes: FRESH with a playlist, or STALE, NOT_FOUND or ERROR_LOADING with
   * null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist loadedPlaylist = null;
    boolean ioError = false;
    boolean fileNotFoundError = false;
    try {
      // Taken before load, so time spent reading the file does not count toward the file's age.
      long now = System.currentTimeMillis();

      loader.load(this, filename);

      // If open left the loader cancelled without throwing, the method returns null and status
      // stays LOADING; a failed loader sets ERROR_LOADING.
      if ((!loader.isCancelled()) && (!loader.hasFailed())) {
        // Example: a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms before now give
        // 90,000,000 > 86,400,000, so the file is STALE; a timestamp 1,000 ms in the future gives
        // −1,000 and is also STALE.
        long pingInMillis = now - loader.timestamp;

        // A positive max age rejects files that are older or dated in the future
        if ((maxAgeMillis <= 0L) || ((pingInMillis >= 0L) && (pingInMillis <= maxAgeMillis))) {
          loadedPlaylist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e) {
      // FileNotFoundException extends IOException, so its catch comes first; this is how a missing
      // file maps to NOT_FOUND instead of ERROR_LOADING.
      fileNotFoundError = true;
    } catch (IOException e) {
      e.printStackTrace();
      ioError = true;
    }

    if (fileNotFoundError)
      setStatus(PlaylistStatus.NOT_FOUND);
    else if (ioError) {
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return loadedPlaylist;
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once instead
   * of waiting behind queued work.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The CANCEL intent is still passed to super below and queued, but onHandleIntent takes no
        // action for it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
            context, Radio1058_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }
}
