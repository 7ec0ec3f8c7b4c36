/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers start the service with an action intent,
 * such as one from createLoadIntent, and onHandleIntent dispatches on that action to loadPlaylist,
 * savePlaylist or an expander fed from string-array resources. The playlist last loaded or
 * expanded is kept in a static field that the static helpers read and write. Each status change
 * goes to a volatile field and to SharedPreferences, so static queries can check progress from any
 * context. Cancel intents are handled in onStartCommand on the main thread, which flags and
 * cancels the running loader or expander.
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

public class Podcast40152_PlaylistManager extends IntentService {

    /**
     * Actions, extras and broadcasts are all built from these prefixes; senders and receivers must
     * use the exact composed strings, so changing a prefix changes every key.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Outgoing broadcast actions, sent through LocalBroadcastManager so they stay inside the app
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L; // one day

    private static final String PREF_FILE_KEY = "com.mivorio.dev5592.app130677.Podcast40152.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because these are assigned on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Podcast40152_PlaylistManager() {
        super(Podcast40152_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old it is; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast40152_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. A failure and the last three cases set the status; after a cancel it stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can reach
        // the loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now
                // give age 90,000,000, which is greater, so the status is STALE and null is
                // returned. A timestamp in the future gives a negative age and is also treated as
                // stale.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // a stale file is reported but not read
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the status from SharedPreferences rather than from a service field, so it works
     * without a running instance; UNKNOWN is returned when nothing has been stored yet. Stored
     * values are written by putStatus as enum names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field while saving; onDestroy leaves it alone while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set and the saved broadcast sent only when save returns without an
                    // IOException; the return keeps the error path below from running.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status used in broadcasts and persists it for the static queries; both
     * must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect whatever step a worker last
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast method uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status query made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY);
        // Carries the current status so receivers can tell a cancel from a failure; filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader and expander as cancelled when the service is torn down; a
        // loader is skipped while status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null)) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive from the main thread while loadPlaylist runs, so the
                    // flag, the loader and the expander are all checked before any result is
                    // reported.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(CATEGORY);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // A null playlist here means the file was stale, missing or
                            // unreadable; status then holds the reason set in loadPlaylist, and
                            // receivers get it in the extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(CATEGORY);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as a
                    // loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist last loaded or expanded; with none stored, the
                // request fails with ERROR_EXPANDING and no playlist id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // The old id is captured now so error broadcasts name the playlist that
                    // expansion started from.
                    final String firstPlaylistId = oldPlaylist.id;
                    // These extras are resource ids of string arrays, read through getResources; a
                    // missing extra gives 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savefile = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = !"".equals(savefile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old id and title, then copies the
                            // author, description, image URL and link, so the built playlist keeps
                            // the old metadata alongside the expanded tracks.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.link = oldPlaylist.link;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during expand is reported as a cancel, even if build
                    // still returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the new playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY);
                            // currentPlaylist is replaced only on success, so cancelled or failed
                            // expansions leave the old playlist in place.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, savefile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, firstPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
                // sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service after flagging the cancel; onDestroy then cancels any loader
                // or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
