/*
 * Runs playlist work on an IntentService worker thread, driven by load, expand, save and cancel
 * intents, and reports each outcome to the app through local broadcasts. Load reads a playlist
 * file and stores it in a static field that other classes read through getSharedPlaylist. Expand
 * builds a larger playlist from four string-array resources and can save it afterwards. Every step
 * records a PlaylistStatus both in memory and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from outside the service. Cancel is handled in
 * onStartCommand on the main thread, which marks the volatile loader and expander as cancelled
 * while the worker is busy.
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

public class Podcast25640_PlaylistManager extends IntentService {
    private static final String ACTION_BASE =
            "com.mivorio.dev5592.app130677.Podcast25640.PlaylistManager.";
    private static final String ACTION_CANCEL          = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD            = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND          = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE            = ACTION_BASE + "action.SAVE";

    private static final String BROADCAST_BASE =
            ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR        = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_BASE =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME         = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_STATUS           = EXTRA_BASE + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms; used as the default maximum age when a load
     * intent has no age extra.
     */
    private static final long MILLISECS_PER_DAY        = 86400000L;

    private static final String SHARED_PREFS_NAME        =
            ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String SHARED_PREFS_STATUS_KEY  = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist sharedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it always refers to the most recent
     * load or save operation, which is what cancellation and onDestroy act on.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast25640_PlaylistManager() {
        super("Podcast25640_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast25640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the freshness check in loadPlaylist, so a load started this way
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
                // Values are written only by saveStatus using name(), so valueOf maps them back to
                // the same constant.
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can finish
        // with a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; a value of zero or less accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander is checked too, so a cancel that reached an earlier expand by
                    // this instance also marks the load as cancelled.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) &&
                            (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a later assignment to sharedPlaylist does not change
                // which playlist is expanded.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = currentPlaylist.id;
                    // Missing resource IDs default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the save step can still
                    // run; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before the resources are read, so a cancel that arrives before
                    // expansion starts skips the work completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand can call expander.cancel() while expand() runs, so
                    // cancellation is checked before the result is used.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, and that call
                        // happens before sharedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker call, and it moves the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; savePlaylist reports null playlists
                // and empty filenames as errors.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Keeps the in-memory field, which error broadcasts report, in step with the persisted value
     * that the static getters read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before the worker
                // moves on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is within the age
     * limit, and returns null in every other case. When it returns null, the status explains why,
     * except after a cancel, when it stays LOADING and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so the time spent loading does not count
                // towards the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // Example: a limit of 86,400,000 ms and a timestamp two days old give an
                        // age of 172,800,000, which is over the limit, so the result is STALE and
                        // null. A negative age, meaning a timestamp in the future, is also STALE
                        // unless the limit is zero or less.
                        if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses a new loader that wraps the playlist and stores it in the loader field, so a cancel or
     * onDestroy that comes during the save finds it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // Set again here because the expand path calls this method without the SAVING step
            // that onHandleIntent performs for ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled at shutdown unless a save is in
        // progress.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && (loader.isPending() || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param startId An ID for the service request. Used with {@link #stopSelfResult(int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach work that is
        // already running on the worker.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // A cancel intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status so receivers can tell the kind of failure apart; the filename and
     * playlist ID are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
