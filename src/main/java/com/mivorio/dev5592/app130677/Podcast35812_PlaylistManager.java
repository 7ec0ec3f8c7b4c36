/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a file into a
 * Playlist and rejects it if it is older than a maximum age. An EXPAND builds a larger playlist
 * from the current one plus string-array resources, and can save it afterwards. A SAVE writes the
 * current playlist to a file. Each step stores a PlaylistStatus in SharedPreferences so other
 * components can poll progress through the static helpers. The static currentPlaylist is shared
 * with those components, and CANCEL is handled outside the queue.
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

public class Podcast35812_PlaylistManager extends IntentService {

   private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager";
   /**
    * Every intent action and broadcast action is built from this prefix; extras use EXTRA_PREFIX
    * instead.
    */
   private static final String PACKAGE_PREFIX = PREFS_NAME + ".";
   private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a LOAD intent carries no
    * max-age extra.
    */
   private static final int    DEFAULT_STALE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

   /**
    * Lets outside code match the broadcast actions, which are all this prefix plus a suffix.
    */
   public static String getPrefix() { return PACKAGE_PREFIX; }

   /**
    * Replaced on every load and save, so cancellation in onStartCommand and onDestroy acts on the
    * most recent loader. Volatile because those callbacks run on the main thread, not on the
    * worker.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the value last written under "STATUS". The broadcast helpers read it as the error
    * status, so it must be set before they are called.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only in onStartCommand and never cleared, so once set it affects every later LOAD and
    * EXPAND on this instance.
    */
   private volatile boolean cancelled;

   /**
    * Static, so it outlives a single service instance and is visible to the package-level getter
    * and setter.
    */
   private static Playlist currentPlaylist;

   /**
    * Returns null whenever nothing was read. In that case status tells why: STALE, NOT_FOUND or
    * ERROR_LOADING, or it is left as set if the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long staleAgeMillisecs) {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null) {
         try {
            // Taken before load(), so the age is measured from when the request began.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long loadedTime = loader.timestamp;
               // Example: with a one-day limit and a file timestamp two hours before startTime,
               // the age is 7,200,000 ms and the file is read. A timestamp after startTime gives a
               // negative age and counts as STALE.
               long ageMillisecs = startTime - loadedTime;
               // A positive max age rejects files older than it or dated in the future.
               if (staleAgeMillisecs <= 0 || (0 <= ageMillisecs && ageMillisecs <= staleAgeMillisecs)) {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told here, but currentPlaylist is only replaced later in
                  // sendBroadcastPlaylistLoaded, and only if no cancel was seen.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   private static final String LOAD_ACTION = PACKAGE_PREFIX + "action.LOAD";
   private static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
   private static final String SAVE_ACTION = PACKAGE_PREFIX + "action.SAVE";
   private static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(LOAD_ACTION, null, context, Podcast35812_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      // Zero disables the age check in loadPlaylist, so loads started through this helper accept a
      // file of any age.
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
      return intent;
   }

   private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   private static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
   private static final String ERROR_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

   private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
   private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

   private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private LocalBroadcastManager broadcastManager;

   public Podcast35812_PlaylistManager() {
      // IntentService uses this string to name its worker thread.
      super("Podcast35812_PlaylistManager"); //Worker thread name, not service name
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is not interrupted: its loader is left running while loading is
      // cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_STALE_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // A cancel seen after the load wins over the result, so even a successfully read
               // playlist is dropped and reported as CANCELLED_LOADING.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist == null) {
                     // The broadcast carries the status set inside loadPlaylist, so receivers can
                     // tell a stale file from a missing or unreadable one.
                     broadcastNotLoaded(filename);
                  } else {
                     sendBroadcastPlaylistLoaded(filename, playlist);
                  }
               }
            }
         } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared current playlist, so a LOAD or
            // setCurrentPlaylist must have set it first.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               // Kept so error broadcasts after expansion can still name the playlist.
               String playlistID = playlist.id;
               Playlist expandedPlaylist = null;
               // The four resource IDs come from the intent and index parallel string arrays of
               // files, titles, descriptions and track types.
               int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
               int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
               int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
               String filename = intent.getStringExtra(FILENAME_EXTRA);
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        // Metadata is copied from the source playlist so the expanded one keeps
                        // the same author, image, description and link.
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               } else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // This call receives the source playlist; currentPlaylist becomes the expanded
                  // one only inside the following broadcast helper.
                  AudioService.onPlaylistExpanded(playlist);
                  if (expandedPlaylist != null) {
                     sendBroadcastPlaylistExpanded(expandedPlaylist);
                  }
                  // Runs on the same worker call, so the status moves from EXPANDED to SAVING and
                  // then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) save(expandedPlaylist, filename);
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // save() reports ERROR_SAVING itself if there is no current playlist or no filename.
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            save(playlistToSave, filename);
         } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (CANCEL_ACTION.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // stopSelf leads to onDestroy, which also cancels any pending or running expander.
            stopSelf();
         }
      }
      // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it when it
      // reaches the front.
      return super.onStartCommand(intent, flags, startId);
   }

   private void broadcastNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The extra holds the enum name as a string, for example "STALE".
      intent.putExtra(ERROR_STATUS_EXTRA, status.name());
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlistID) {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(ERROR_STATUS_EXTRA, status.name());
      if (filename != null) intent.putExtra(FILENAME_EXTRA, filename);
      if (playlistID != null) intent .putExtra(PLAYLIST_ID_EXTRA, playlistID);
      broadcastManager.sendBroadcast(intent);
   }

   private void sendBroadcastPlaylistExpanded(Playlist expandedPlaylist) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Updated before sending, so receivers that call getCurrentPlaylist get the expanded
      // playlist.
      currentPlaylist = expandedPlaylist;
      intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
      broadcastManager.sendBroadcast(intent);
   }

   private void sendBroadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         intent.putExtra(FILENAME_EXTRA, filename);
         intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static boolean isLoadingOrExpanding(ContextWrapper c) {
      PlaylistStatus status = readStatus(c);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper c) {
      PlaylistStatus status = readStatus(c);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper c) {
      PlaylistStatus status = readStatus(c);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when no status was ever stored. Other stored values were written with name(),
    * so valueOf maps them back.
    */
   static PlaylistStatus readStatus(ContextWrapper c) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a status read right after setStatus sees the new
            // value.
            editor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus("STATUS", status);
   }

   private void save(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Assigned to the field like a load, and because status is already SAVING, onDestroy
         // leaves this loader running.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
   }

}
