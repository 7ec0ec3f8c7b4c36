/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast and recording progress as a status name in private shared preferences, which
 * the static is... helpers read back. onHandleIntent dispatches on the action: load reads a file
 * through PlaylistLoader, checks its age and stores the result in the static current playlist;
 * expand builds a new playlist from four string-array resources plus the current playlist's id,
 * title and modes, then may save it; save writes the current playlist to a file. Cancellation
 * arrives through onStartCommand on the main thread, which flags the service and cancels any
 * active loader or expander. Every status change goes through setStatus, which updates both the
 * in-memory field and the stored copy.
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

public class Podcast30072_PlaylistManager extends IntentService {


    // ========================
    // Keys and constants
    // ========================


    private static final class Constants {
        /**
         * Shared by every action and broadcast name, and returned by getPrefix.
         */
        private static final String PREFIX =
                "com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.";

        // Extras use a shorter prefix than actions and broadcasts
        private static final String EXTRA_PREFIX =
                "com.mivorio.dev5592.app130677.PlaylistManager.";

        /**
         * Names the preferences file holding the single "STATUS" key that saveStatus writes and
         * readStatus reads.
         */
        private static final String PREFS_NAME =
                "com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager";

        /**
         * The four actions dispatched by onHandleIntent; CANCEL is also intercepted earlier, in
         * onStartCommand.
         */
        private static final String ACTION_LOAD = PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE = PREFIX + "action.SAVE";
        private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

        /**
         * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered
         * in this process get them.
         */
        private static final String PLAYLIST_LOADED =
                PREFIX + "broadcast.PLAYLIST_LOADED";

        private static final String PLAYLIST_NOT_LOADED =
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

        private static final String PLAYLIST_EXPANDED =
                PREFIX + "broadcast.PLAYLIST_EXPANDED";

        private static final String PLAYLIST_SAVED =
                PREFIX + "broadcast.PLAYLIST_SAVED";

        /**
         * ERROR carries the current status name, plus the filename or playlist id when the caller
         * knows them.
         */
        private static final String ERROR = PREFIX + "broadcast.ERROR";

        private static final String EXTRA_FILENAME =
                EXTRA_PREFIX + "extra.FILENAME";

        /**
         * A value of 0 or less turns off the age check in loadPlaylist.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS =
                EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

        /**
         * The four resource ids name string arrays that the expand action passes to the expander
         * in files, titles, descriptions, track-types order.
         */
        private static final String EXTRA_FILES_RES_ID =
                EXTRA_PREFIX + "extra.FILES_RES_ID";

        private static final String EXTRA_TITLES_RES_ID =
                EXTRA_PREFIX + "extra.TITLES_RES_ID";

        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

        private static final String EXTRA_TRACK_TYPES_RES_ID =
                EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

        /**
         * Honoured only when the filename extra is not the empty string.
         */
        private static final String EXTRA_SAVE_AFTER_EXPANDING =
                EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

        private static final String EXTRA_PLAYLIST_ID =
                EXTRA_PREFIX + "extra.PLAYLIST_ID";

        private static final String EXTRA_STATUS =
                EXTRA_PREFIX + "extra.STATUS";

        private Constants() {}  // prevents instantiation
    }



    // ========================
    // Instance variables
    // ========================


    // Current playlist
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand, on the main thread, cancels these while the worker thread
     * is using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a cancel intent; checked after a load and before an expansion.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it to tell receivers
     * the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;


    // ========================
    // Constructors
    // ========================


    public Podcast30072_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Podcast30072_PlaylistManager.class.getSimpleName());
    }



    // ========================
    // Methods
    // ========================


    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the max age of 0 disables the staleness check,
        // whereas a load intent without that extra gets a one-day limit in onHandleIntent.
        Intent intent = new Intent(Constants.ACTION_LOAD, null,
                context, Podcast30072_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Returns the playlist or null, leaving the reason in status: STALE when too old, NOT_FOUND
     * when the file is missing, ERROR_LOADING when the loader fails or an IOException occurs; a
     * cancelled loader leaves the caller's LOADING status. The new loader is kept in the field so
     * onStartCommand can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // The clock is read before loading and compared with the loader's timestamp. Example:
            // maxAge 86,400,000 and a timestamp 90,000,000 ms earlier give age 90,000,000 > max,
            // so STALE and null; a negative age is treated as stale too.
            long timestamp = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = timestamp - loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is read only after the age check passes, and AudioService hears of
                // it before any broadcast is sent.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * and an error broadcast; an IOException during save ends the same way. On success the status
     * becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            success = true;

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy does not cancel
            // it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    public static String getPrefix() {
        return Constants.PREFIX;
    }


    /**
     * Reads the stored status rather than the field, so any component with a context can query it
     * without the service instance; returns UNKNOWN when the key was never written. Enum valueOf
     * throws IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                returnValue = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnValue;
    }


    /**
     * Keeps the field and the stored value in step, so broadcasts and the static queries agree.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        saveStatus("STATUS", newValue);
    }



    // ====================
    // Broadcasts
    // ====================



    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so setStatus must run first; every caller here
        // does that.
        Intent errorIntent = new Intent();
        errorIntent.setAction(Constants.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Constants.PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }



    // ====================
    // Current playlist
    // ====================


    static Playlist getCurrentPlaylist() {
        // Held in a static, so the playlist outlives a service instance that stops between intents
        // and is visible to other classes in the process.
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }



    // ====================
    // Status
    // ====================


    static boolean isExpanding(ContextWrapper context) {
        // Each of these helpers checks the persisted status, so it reflects the worker's last step
        // even when called from another component.
        return ((readStatus(context) == PlaylistStatus.EXPANDING) ? true : false);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return ((playlistStatus == PlaylistStatus.LOADING ||
                (playlistStatus == PlaylistStatus.EXPANDING)) ? true : false);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return ((playlistStatus == PlaylistStatus.SAVING ||
                (playlistStatus == PlaylistStatus.EXPANDING)) ? true : false);
    }


    /**
     * commit writes synchronously, so the new value is stored before the worker goes on to
     * broadcast, and a receiver calling readStatus then sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }



    // ====================
    // Lifecycle methods
    // ====================


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Marks a running or pending loader cancelled unless a save is in progress, so a save is left
     * to finish, and cancels a busy expander.
     */
    @Override
    public void onDestroy() {
        // Make sure the loader isn't left busy
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Make sure the expander isn't left busy
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();


        // ====================
        // Load playlist from file
        // ====================


        if (Constants.ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
            // true at once.
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000l);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancellation overrides the load result: even a playlist that loaded is dropped and
            // CANCELLED_LOADING reported.
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }


            // Broadcast the result
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Constants.PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(Constants.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Constants.PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(Constants.EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(Constants.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
            }

        } else if (Constants.ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;

            // Expansion starts from the current playlist, so a load or setCurrentPlaylist must
            // come first; otherwise the status is ERROR_EXPANDING with an error broadcast carrying
            // no filename or id.
            setStatus(PlaylistStatus.EXPANDING);

            // Parse intent
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // A missing extra yields id 0, which is not a valid resource id, so getStringArray
            // below throws Resources.NotFoundException; all four extras are needed.
            int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            // A null filename passes this test, so the later savePlaylist rejects it and reports
            // ERROR_SAVING after the expansion broadcast.
            boolean saveAfterExpanding =
                    intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false) &&
                    (!"".equals(filename));

            // A cancel received before expansion begins stops it with CANCELLED_EXPANDING.
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the source, shuffle and repeat modes and the
                        // start index of the source playlist.
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.startIndex = playlist.startIndex;

                        // The expander is built with the source playlist's id and title, so the
                        // expanded playlist keeps that id.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }


            // Checked after expand returns, so a cancel during expansion discards its result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // On success the status becomes EXPANDED, AudioService is notified, the current
            // playlist is replaced before PLAYLIST_EXPANDED is sent, and then an optional save
            // broadcasts its own result.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast the result
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Constants.PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                }

                // Save
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if (Constants.ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; with none, or with no filename, the outcome is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(Constants.EXTRA_FILENAME));
        } else if (Constants.ACTION_CANCEL.equals(action)) {
        }
    }


    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
     * while the worker is still busy; other actions pass straight through to the queue. stopSelf
     * leads to onDestroy, which cancels whatever is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Constants.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Cancel loader or expander, if needed
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
