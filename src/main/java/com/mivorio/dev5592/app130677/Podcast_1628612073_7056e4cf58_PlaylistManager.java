package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for managing playlists.
 * <p>
 * Supported actions:
 * <ul>
 * <li><b>LOAD</b> Load a Playlist<br />
 * A broadcast intent is sent once the Playlist is loaded.</li>
 * <li><b>EXPAND</b> Expand the Playlist<br />
 * A broadcast intent is sent once the playlist is expanded.</li>
 * <li><b>SAVE</b> Save a Playlist</li>
 * <li><b>CANCEL</b> Cancel the running operation</li>
 * </ul>
 */
public class Podcast_1628612073_7056e4cf58_PlaylistManager extends IntentService {
    /**
     * The status is persisted under this preferences file so other components can read it through
     * getStatus without a reference to the service.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the product does not overflow
     * before widening to long. It is the max age used when a load intent carries no age extra.
     */
    private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the worker thread and read by broadcastError and onDestroy. Every change goes
     * through setStatus so the stored preference matches this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Holds the loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The <code>PlaylistLoader</code> object used to load or save the playlist.
     * This is stored in case we need to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The <code>Playlist.PlaylistExpander</code> object used to expand the playlist.
     * This is stored in case we need to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Tells whether the background operations have been cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * The name is given to the worker thread. Intents are handled one at a time, in arrival order.
     */
    public Podcast_1628612073_7056e4cf58_PlaylistManager() {
        super("Podcast_1628612073_7056e4cf58_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a specific filename. The playlist is loaded
     * no matter how long since it was last saved.
     *
     * @param context  The context to use.
     * @param filename The name of the file.
     * @return An intent with proper action and passed in extras.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Podcast_1628612073_7056e4cf58_PlaylistManager.class);
        // onHandleIntent rejects a null or empty filename with ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     *
     * @return The name prefix.
     */
    public static String getPrefix() {
        // Must match the start of every action and broadcast constant above, or receivers
        // filtering by this prefix miss them.
        return "com.mivorio.dev5592.app130677.Podcast_1628612073_7056e4cf58.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to hold.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This static field is shared by all instances and outlives the service. LOAD and EXPAND
        // overwrite it on success.
        Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts are sent locally within the application.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroying the service mid-load or mid-expansion cancels that work, but a loader is left
     * alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // Cancel running operations.
        if (status != PlaylistStatus.SAVING) {
            // The loader is also used for saving, so it is not cancelled while saving.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel the expander only if it has not finished its work.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is handled here rather than in onHandleIntent(),
        // so that it is not queued behind the running operation.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker thread.
            // cancelRequested and the volatile loader and expander fields carry the request
            // across.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the running operation, which may either be loading,
                // playlist expansion or saving.
                cancelRequested = true;
                // A null loader or expander means that kind of operation has not been started in
                // this instance.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still queued by the super call below, and onHandleIntent
                // ignores it.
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day. createLoadIntent passes 0, which skips
                // the age check.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Get the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // This is checked after loading returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // Loading cancelled by user.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // setStatus must come before broadcastError, which copies the current status
                    // into the broadcast.
                    broadcastError(filename, null);

                } else if (playlist != null) {

                    // The playlist was loaded. Notify everybody.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the playlist in a shared object.
                        Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist = playlist;

                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the intent.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    // We were unable to load the playlist (error, not found, stale, ...).
                    // Notify everybody.

                    Intent broadcastIntent = new Intent();
                    // status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader reported cancelled without an exception.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Register the status of the failed load operation.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    // Pass along the file name.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Send the intent.
                    broadcastManager.sendBroadcast(broadcastIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current Playlist with the tracks from the given resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever LOAD or setCurrentPlaylist last stored. With none it
                // fails with ERROR_EXPANDING.
                Playlist playlistToExpand = Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts name the input playlist.
                String currentPlaylistId = playlistToExpand.id;

                // Get the resource ids of the track arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // A null filename passes the save check below, and savePlaylist then fails with
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Check whether we should save the expanded playlist or not.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Only a cancel that arrived before expansion starts is caught here. One during
                // expansion is caught by the expander check below.
                if (cancelRequested) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;

                } else {

                    final Resources resources = getResources();
                    if (resources != null) {
                        // Instantiate a Playlist Expander object.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            // A missing resource-id extra defaults to 0, which getStringArray
                            // rejects with Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the remaining properties of the input playlist.
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.author = playlistToExpand.author;
                            expander.genre = playlistToExpand.genre;
                            expander.description = playlistToExpand.description;

                            // Expand the tracks.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This runs before the result check so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the input playlist to the AudioService.
                    com.mivorio.dev5592.app130677.AudioService.onPlaylistExpanded(playlistToExpand);

                    // The playlist was expanded. Notify everybody.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers get the expanded playlist
                        // from getCurrentPlaylist.
                        Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current Playlist.
                Playlist playlistToSave = Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist;
                // A null current playlist or a null or empty filename fails with ERROR_SAVING.
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, outputFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, this case is treated in onStartCommand().
            }
        }
    }

    /**
     * Returns whether the stored status says that the playlist is being expanded.
     *
     * @param contextWrapper A <code>ContextWrapper</code> to get the shared preferences from.
     * @return <code>true</code> if the playlist is being expanded, <code>false</code> otherwise.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These checks read the stored preference, not the service field, so they work from any
        // component.
        return PlaylistStatus.EXPANDING ==
                getStatus(contextWrapper);
    }

    /**
     * Returns whether the stored status says that a playlist is being loaded or expanded.
     *
     * @param contextWrapper A <code>ContextWrapper</code> to get the shared preferences from.
     * @return <code>true</code> if a playlist is loading, <code>false</code> otherwise.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving.
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns whether the stored status says that a playlist is being saved or expanded.
     *
     * @param contextWrapper A <code>ContextWrapper</code> to get the shared preferences from.
     * @return <code>true</code> if a playlist is saving, <code>false</code> otherwise.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns the current playlist. Depending on where exactly we are in the process,
     * this method may return null. A listener on the BROADCAST_PLAYLIST_LOADED intent
     * action will do.
     *
     * @return The current <code>Playlist</code> object.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast_1628612073_7056e4cf58_PlaylistManager.currentPlaylist;
    }

    /**
     * Loads a playlist, only if its age is not more than a given max age.
     *
     * @param filename        The name of the file to load the playlist from.
     * @param maxAgeMilliSecs The maximum age (millisecs); if it is positive and the saved playlist
     *                        is older, the playlist is not used.
     * @return The loaded <code>Playlist</code> object, if the operation is successful,
     * <code>null</code> otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Replaces any previous loader so CANCEL and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before open, so the age is measured from the start of the load.
                final long currentTimeStamp = System.currentTimeMillis();
                loader.load(this, filename);

                // Only read the playlist if loading was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // With the one-day default, a playlist saved 25 hours ago has an age of
                    // 90,000,000 ms, which is over 86,400,000, so it is STALE. A negative age,
                    // from a timestamp in the future, is also STALE.
                    long playlistCacheAge = currentTimeStamp - loader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        // Max age parameter was passed. If the saved version is too old
                        // its playlist shall not be used.
                        if ((playlistCacheAge < 0) || (playlistCacheAge > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // FRESH is set only after readPlaylist returns. An IOException from it leaves
                    // ERROR_LOADING.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    com.mivorio.dev5592.app130677.AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // Only the status is set here. The caller sends PLAYLIST_NOT_LOADED when null is
            // returned.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sets the current status and stores it in the preferences.
     *
     * @param status The <code>PlaylistStatus</code> enum to assign.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Save the status to preferences.
        storePreference(STATUS_PREF, status);
    }

    /**
     * Returns the status stored in the shared preferences.
     *
     * @param contextWrapper A <code>ContextWrapper</code> to get the shared preferences from.
     * @return The stored status, or <code>UNKNOWN</code> if none is stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // 0 is MODE_PRIVATE.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            String statusRaw = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // A stored string that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusRaw);
        }

        return status;
    }

    private void storePreference(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current when setStatus
                // returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Saves a playlist to a file.
     *
     * @param toSave   The Playlist object to save.
     * @param filename The name of the file to save the Playlist to.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {

        // Check for the playlist and the filename.
        if ((toSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a new data loader, using the data that's already present in the playlist.
        loader = new Playlist.PlaylistLoader(toSave);
        if (loader == null) {
            return;
        }

        try {
            // This loader is kept in the field, so onDestroy skips it while the status is SAVING,
            // but CANCEL still marks it cancelled.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Send a broadcast for the error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field, so callers set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
