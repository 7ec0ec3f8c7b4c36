/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. A load reads a stored playlist through Playlist.PlaylistLoader
 * and checks its age. An expand builds a new playlist from the held playlist plus four
 * string-array resources, and can then save it. The held playlist lives in a static field shared
 * by the static accessors, and it is replaced after each successful load or expand. Every status
 * change is also committed to SharedPreferences, so other components can poll it through
 * readStatus and the is-helpers, while cancel requests arrive on the main thread through
 * onStartCommand.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast689_PlaylistManager extends IntentService {
    /**
     * Request actions all start with getPrefix(), so ACTION_LOAD reads
     * "com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.action.LOAD".
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * These results are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are fixed strings and do not use getPrefix(), so they differ from the action
     * prefix.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file; STATUS_KEY maps to the enum name of the last status written.
     */
    private static final String SHARED_PREF_KEY = "com.mivorio.dev5592.app130677.Podcast689.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by the static getters; it is written by the load and expand
     * paths and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or expander of the job in progress so that a cancel request or onDestroy on
     * another thread can reach it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts read this field,
     * not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast689_PlaylistManager() {
        super("Podcast689_PlaylistManager");
    }

    /**
     * Creates an intent that starts the service to load playlist data.
     * @param context        - context from which the playlist manager service will launch
     * @param fileNameString - name of playlist file to load.
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String fileNameString) {
        // A max age of 0 makes loadPlaylist accept the file at any age; an intent built without
        // this extra gets a one-day limit in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast689_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameString);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. If the loader
     * ends cancelled, no status is set, so it stays LOADING. For example, with maxAge
     * 86400000 and a timestamp two days old, the age is 172800000 and the result is STALE. A
     * timestamp in the future gives a negative age, which is also STALE unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filenameString, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so that ACTION_CANCEL or onDestroy can mark this
        // loader cancelled while load runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load runs, so the time spent loading is not counted in
                // the age.
                long expiry_millisecs = System.currentTimeMillis();
                storage.load(this, filenameString);
                // A cancelled loader sets no status here; onHandleIntent detects the cancellation
                // and records CANCELLED_LOADING.
                if(!(storage.isCancelled() || storage.hasFailed())) {
                    long itemAgeMillisecs = expiry_millisecs - storage.timestamp;
                    // a non-positive max age accepts the playlist regardless of its age
                    if (maxAgeMillisecs<=0 || (itemAgeMillisecs >=0 && itemAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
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

    /**
     * Reads the persisted status, so any context can check it without a running service. It
     * returns UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences mSettings = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (mSettings != null) {
            if (mSettings.contains(STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(mSettings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Public and static because the action constants call it during class initialization.
     */
    public static String getPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast689.PlaylistManager" + ".";
    }

    /**
     * Replaces the playlist that the SAVE and EXPAND actions will operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast689_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Success returns early, so the trailing error path runs only for a null playlist, a null or
     * empty filename, or an IOException. For example, an empty filename gives ERROR_SAVING plus an
     * error broadcast that carries "" as EXTRA_FILENAME. While status is SAVING, onDestroy leaves
     * this loader unmarked.
     */
    private void savePlaylist(Playlist playlist, String fileNameString) {
        if (playlist != null && fileNameString != null && !"".equals(fileNameString)) {

            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileNameString);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileNameString);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameString, null);
    }

    /**
     * The field is updated first and then committed, so later broadcasts and pollers both see the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Receivers learn which file was written from EXTRA_FILENAME.
     */
    private void broadcastPlaylistSaved(String fileNameString) {
        Intent intent = new Intent();
        intent.setAction(Podcast689_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast689_PlaylistManager.EXTRA_FILENAME, fileNameString);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is persisted before any
     * broadcast that follows it is sent.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences mSettings = this.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (mSettings != null) {
            SharedPreferences.Editor editor = mSettings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this. A
     * non-null shopId is sent under EXTRA_PLAYLIST_ID, and null arguments are left out of the
     * intent.
     */
    private void broadcastError(String fileNameString, String shopId) {
        Intent intent = new Intent();
        intent.setAction(Podcast689_PlaylistManager.ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast689_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileNameString != null) {
            intent.putExtra(Podcast689_PlaylistManager.EXTRA_FILENAME, fileNameString);
        }
        if (shopId != null) {
            intent.putExtra(Podcast689_PlaylistManager.EXTRA_PLAYLIST_ID, shopId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which outlives the service instance, so they report
     * the last status written by any run.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast689_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast689_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast689_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because it needs the service's context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress; a running
        // or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a job that is
     * still running in onHandleIntent. The cancel intent is then still passed to super and queued,
     * and onHandleIntent does nothing with it. stopSelf makes onDestroy run, which marks the
     * loader and expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filenameString = intent.getStringExtra(EXTRA_FILENAME);

                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filenameString != null && !"".equals(filenameString)) {

                    Playlist playlist = loadPlaylist(filenameString, maxAgeMillisecs);

                    // Cancellation from any source wins over the load result, even if a playlist
                    // was read.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameString, null);
                    } else {
                        // A null playlist means loadPlaylist set a reason, such as STALE or
                        // NOT_FOUND, and that reason is passed on in EXTRA_STATUS.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so that
                                // receivers calling getCurrentPlaylist see the new one.
                                Podcast689_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameString, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlist is read once into this local, so a later setCurrentPlaylist does
                // not change what this job expands.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Podcast689_PlaylistManager.getCurrentPlaylist();

                Playlist resultPlaylist = null;
                if (currentPlaylist != null) {
                    String currentPlaylistShopId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it counts as not empty here;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean fileNameNotEmpty = !"".equals(filenameString);
                    boolean saveShop = fileNameNotEmpty && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        String[] filesStringArray = null;
                        String[] titlesStringArray = null;
                        String[] descriptionsStringArray = null;
                        String[] trackTypesStringArray = null;

                        if (resources != null) {
                            // The expander is kept in the field so that a cancel can reach it, and
                            // it starts with the current playlist's id and title.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                filesStringArray = resources.getStringArray(filesResId);
                                titlesStringArray = resources.getStringArray(titlesResId);
                                descriptionsStringArray = resources.getStringArray(descriptionsResId);
                                trackTypesStringArray = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander templatePlaylist = this.expander;
                                templatePlaylist.author = currentPlaylist.author;
                                templatePlaylist.imageUrl = currentPlaylist.imageUrl;
                                templatePlaylist.description = currentPlaylist.description;
                                templatePlaylist.link = currentPlaylist.link;

                                // The four arrays come from the resource ids passed in the intent.
                                Playlist.PlaylistExpander playlistExpander = templatePlaylist.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray);
                                resultPlaylist = playlistExpander.build();
                            }
                        }
                    }

                    // A cancel during expand is reported with the id of the playlist held before
                    // expansion.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistShopId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist held before expansion, because this
                        // local still refers to it.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting so that
                            // receivers read the expanded one.
                            Podcast689_PlaylistManager.currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded broadcast, so status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveShop) {
                            savePlaylist(resultPlaylist, filenameString);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistShopId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If no current playlist is held, savePlaylist records ERROR_SAVING and broadcasts
                // an error.
                setStatus(PlaylistStatus.SAVING);

                final String filenameString = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast689_PlaylistManager.getCurrentPlaylist(), filenameString);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
