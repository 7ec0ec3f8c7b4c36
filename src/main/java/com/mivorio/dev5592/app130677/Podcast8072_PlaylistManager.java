/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) one intent
 * at a time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Each job moves a PlaylistStatus through setStatus, which stores it in memory and in
 * SharedPreferences, so other components can poll it with readStatus without binding. The static
 * loadedPlaylist links the jobs: a LOAD fills it, an EXPAND reads and replaces it, and a SAVE
 * writes it out, so EXPAND and SAVE depend on an earlier successful LOAD. Cancellation comes in
 * through onStartCommand on the main thread and is seen by the worker through the volatile flag
 * and the loader and expander states.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast8072_PlaylistManager extends IntentService {

    // constructor:
    public Podcast8072_PlaylistManager() {
        // The name is given to the worker thread on which IntentService calls onHandleIntent,
        // handling queued intents strictly one after another.
        super("Podcast8072_PlaylistManager");
    }

    // constants:
    // actions:
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * These strings are built from getActionPrefix() during static initialisation, which works
     * because that method only returns a literal and reads no other static field.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // broadcasts:
    public static final String BROADCAST_BASE = getActionPrefix() + "broadcast" + '.';
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    // properties:
    private static final String EXTRA_DATA_BASE = "com.mivorio.dev5592.app130677.PlaylistManager.";
    /**
     * Carries PlaylistStatus.name(), so a receiver gets the enum back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_DATA_BASE + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_DATA_BASE + "extra.FILENAME";
    /**
     * A value of 0 or less accepts a saved file of any age; an intent without this extra gets
     * 86,400,000 ms (24 hours) in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_DATA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_DATA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_DATA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_DATA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_DATA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_DATA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_DATA_BASE + "extra.SAVE_AFTER_EXPANDING";
    // shared preferences:
    private static final String PREFS_NAME = "com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME file read back by
     * readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    // variables:
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are set on the worker thread but cancelled from the main thread in
     * onStartCommand and onDestroy, so both threads must see the current object.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance within the process; EXPAND and SAVE only
     * read what an earlier LOAD, EXPAND or setLoadedPlaylist left here.
     */
    private static Playlist loadedPlaylist; // last loaded or expanded playlist
    // local broadcast manager:
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // status members and methods:

    // status variables:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and not cleared anywhere in this class, so once true it marks
     * every later LOAD or EXPAND handled by this instance as cancelled.
     */
    private volatile boolean cancelled;

    // status methods:
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy is what broadcastError and the NOT_LOADED broadcast report; the
        // stored copy is what readStatus returns to other components.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        // save status in shared prefs.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows reaches a receiver that calls readStatus.
                editor.commit();
            }
        }
    }

    // static status methods:
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored key, for example before any job has run, the result stays UNKNOWN.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(context);
        isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // consider expanding as loading
        return isLoading;
    }
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(context);
        isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // consider expanding as saving
        return isSaving;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast8072.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    // methods:
    static Intent createLoadIntent(Context packageContext, String filename) {
        // Explicit intent aimed at this service with no data URI; the action selects the LOAD
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, (Uri)null, packageContext, Podcast8072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0: use the saved file regardless of age
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() runs, so the time spent reading the file is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with maxAgeMillisecs 86,400,000 a file stamped 7,200,000 ms ago is
                    // read, one stamped 90,000,000 ms ago becomes STALE, and a timestamp later
                    // than now gives a negative age, which is also STALE.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // A stale file still yields null, and the caller sends NOT_LOADED with
                        // status STALE. A cancelled load also yields null but leaves the status
                        // at LOADING.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    // A loader that is cancelled but not failed falls through here, returning null
                    // with the status still LOADING, and the caller's cancellation check handles
                    // it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this clause must precede the
                // IOException one for a missing file to be reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every job ends with a broadcast through this manager, so it must exist before
        // onHandleIntent runs; the broadcasts stay inside the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader wraps the playlist being written, so it is left alone to let the
        // write finish; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the max age get the 24-hour limit; createLoadIntent always
                // passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks the result: even a playlist that did load is dropped
                    // and reported as CANCELLED_LOADING, and an expander cancelled during an
                    // earlier EXPAND also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist == null) {
                            // broadcast could not load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Not cancelled and no playlist means loadPlaylist left STALE,
                            // NOT_FOUND or ERROR_LOADING, and receivers read which one from this
                            // extra.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else {
                            if (playlist != null) {
                                // broadcast loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver calling
                                // getLoadedPlaylist gets this playlist, matching the ID it is
                                // sent.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // get the loaded playlist:
                Playlist playlist = loadedPlaylist;
                // EXPAND never loads on its own; with nothing loaded it reports ERROR_EXPANDING
                // with neither a filename nor an ID attached.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    playlistId = playlist.id;
                    String filename = null;
                    // get parameters:
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the first test true, so saveFile can still be true;
                    // savePlaylist then reports ERROR_SAVING with no filename extra.
                    boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] urls, titles, descriptions, trackTypes;
                                urls = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // carry over the playlist's metadata:
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;

                                // The metadata is copied onto the expander first so that build()
                                // carries it into the expanded playlist.
                                expanded = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with LOAD, a cancel raised during expand() wins over any result it
                    // produced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE, or
                            // the save just below, writes the expanded version.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveFile) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so after a save the stored status no longer reads
                            // EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
                // Failures here are reported by filename only, so an error caused by a null
                // filename carries neither a filename nor an ID.
                setStatus(PlaylistStatus.ERROR_SAVING);
                // broadcast fail, by file, not ID
                broadcastError(filename, null);
        }
        // Write playlist to file
        else {
            // Set again here because the EXPAND path arrives with status EXPANDED; SAVING is also
            // what makes onDestroy leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a LOAD, so a cancel from onStartCommand now marks this
            // save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast success, by file, not id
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
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast fail, by file and/or id
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status at send time, so it reports the last value passed to setStatus before
        // this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when known, so receivers must allow for a missing filename or
        // ID.
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while another intent is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its cancellation of any
                // pending or running expander.
                stopSelf();
            }
        }
        // The superclass queues the intent, so CANCEL also reaches onHandleIntent later, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
