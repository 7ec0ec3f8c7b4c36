/*
 * Runs playlist load, expand, save and cancel requests as an IntentService and reports each
 * outcome through local broadcasts. Intents built from the ACTION_ and EXTRA_ constants reach
 * onStartCommand first, which acts on CANCEL at once on the main thread. They are then handled one
 * at a time in onHandleIntent on the worker thread. The static currentPlaylist is the hand-off
 * between requests: a successful load or expansion stores it, expansion reads it as its source,
 * and save writes it out. Each status change is also persisted to SharedPreferences, so the static
 * status queries work without a service instance.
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

public class Podcast9893_PlaylistManager extends IntentService {

    /**
     * Preferences file in which setStatus stores the status under the STATUS key.
     */
    private static final String PREFS_NAME     = "com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager";
    private static final String ACTION_PREFIX  = "com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.";

    private static final String RECEIVER_PREFIX  = "com.mivorio.dev5592.app130677.Podcast9893.PlaylistManager.";

    private static final String EXTRA_PREFIX      = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    public static final String ACTION_PLAYLIST_LOAD     = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE     = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL   = ACTION_PREFIX + "action.CANCEL";
    public static final String RECEIVER_PLAYLIST_LOADED        = RECEIVER_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String RECEIVER_PLAYLIST_NOT_LOADED    = RECEIVER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String RECEIVER_PLAYLIST_EXPANDED      = RECEIVER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String RECEIVER_PLAYLIST_SAVED         = RECEIVER_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String RECEIVER_PLAYLIST_ERROR         = RECEIVER_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
    /**
     * Plain, unprefixed key for the status entry in the preferences file; EXTRA_STATUS is the key
     * used in broadcasts.
     */
    public static final String STATUS				   = "STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which stays within int range before
     * widening to long. It is used only when a LOAD intent has no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000;

    /**
     * Holds the value of the last setStatus call on this instance; broadcasts read this field,
     * while getStatus reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single intent and a single service instance; it is
     * exposed through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;


    /**
     * Builds a LOAD intent with max age 0, so the stored file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename ) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast9893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename );
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Podcast9893_PlaylistManager() {
        super("Podcast9893_PlaylistManager");

    }

    public static String getIntentPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the loader is cancelled or fails, or the file is stale, missing or
     * unreadable. A failure sets ERROR_LOADING; on cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus status = null;
            try {
                // The time is captured before the load, so age is measured from when the request
                // began. A timestamp later than now gives a negative age, which counts as stale.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // A max age of 0 or less disables the staleness check.
                long timeSinceLoad = currentTimeMillis - playlistLoader.timestamp;
                // For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms earlier,
                // timeSinceLoad exceeds maxAge, so the result is STALE and the playlist is never
                // read.
                if (maxAge > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException exception) {
                // Both catches only record a status, which the single setStatus below applies;
                // playlist stays null.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException exception) {
                exception.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader goes into the shared field, where onDestroy can see it; the SAVING status
            // set just before keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is cancelled by setting its state directly, except while saving, so a save in
    // progress runs to the end.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;

    if (intent != null) {
      action = intent.getAction();
      if (ACTION_PLAYLIST_LOAD.equals(action)) {
        // LOADING is persisted before any check, so isLoadingOrExpanding reports the work as soon
        // as it starts.
        setStatus(PlaylistStatus.LOADING);
        String filePath;
        filePath = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, DEFAULT_MAX_AGE applies; intents from createLoadIntent pass 0
        // instead.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

        if (null == filePath || "".equals(filePath)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
          return;
        }

        Playlist playlist = loadPlaylist(filePath, maxAge);
        // Cancellation overrides any result: even a playlist that loaded is dropped and reported
        // as CANCELLED_LOADING through the error broadcast.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filePath, null);
          return;
        }

        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as STALE or
        // NOT_FOUND.
        if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(RECEIVER_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(RECEIVER_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The loaded playlist becomes the source for later EXPAND and SAVE intents.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

      } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist that was already loaded or expanded. Without one it ends with
        // ERROR_EXPANDING and an error broadcast that has no filename or id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpansion;

        Playlist expandedPlaylist = null;
        // Each resource id defaults to 0 when its extra is absent, so callers pass all four
        // string-array ids.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving follows only when the flag is set and the filename is not empty. A null filename
        // still passes this check, and savePlaylist then reports ERROR_SAVING.
        saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // A CANCEL already seen by onStartCommand stops the work before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (playlistExpander != null) {
              String[] mediaFiles = resources.getStringArray(filesResId);
              String[] mediaTitles = resources.getStringArray(titlesResId);
              String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expander takes the source's id and title through its constructor, plus these
              // four metadata fields.
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.link = sourcePlaylist.link;
              playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              expandedPlaylist = playlistExpander.expand(mediaFiles, mediaTitles, mediaDescriptions, trackTypes)
                      .build();
            }
          }
        }
        // An expander cancelled during expand is reported as CANCELLED_EXPANDING, even if a
        // playlist was built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, while currentPlaylist is then replaced by
          // the expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(RECEIVER_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
          // SAVED or an error.
          if (saveAfterExpansion) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
      } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filePath = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filePath);
      } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        // Do nothing: cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * intent is still in onHandleIntent. The CANCEL intent is still passed to super and later
   * reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * These queries read the persisted status rather than the field, so any ContextWrapper can call
   * them without a running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // saveStatus uses commit(), which writes synchronously, so a getStatus call after setStatus
    // returns sees the new value.
    this.saveStatus(STATUS, status);
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      String statusString = null;
      // An absent key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
      // valueOf throw IllegalArgumentException.
      if (prefs.contains(STATUS)) {
        statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  private void saveStatus(String intentAction, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor prefsEditor = sharedPref.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(intentAction, playlistStatus.name());
        prefsEditor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(RECEIVER_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(RECEIVER_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, for example ERROR_SAVING or
    // CANCELLED_EXPANDING; the filename and id are added only when non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
