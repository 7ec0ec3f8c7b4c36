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

/**
 * IntentService containing operations that can be performed off the UI thread, e.g. Loading/Saving/Expanding a playlist.
 *
 */
public class Podcast34534_PlaylistManager extends IntentService {
    /**
     * Playlist currently loaded/expanded - may be null.
     */
    private static Playlist currentPlaylist;

    /**
     * The trailing dot is part of the prefix: action and broadcast names are appended to it, and
     * the shared-preferences name is this string minus its last character.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app130677.Podcast34534.PlaylistManager.";
    }

    /**
     * The name passed to super names the IntentService worker thread, which handles queued intents
     * one at a time in arrival order.
     */
    public Podcast34534_PlaylistManager() {
        super("Podcast34534_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     * @param context Current context.
     * @param fileName The file name.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent playlistIntent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Podcast34534_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age check. Without this extra, onHandleIntent uses 86400000
        // ms (24 × 60 × 60 × 1000, one day).
        playlistIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistIntent;
    }

    /** Loads the Playlist from the save file, unless the file is older than the permitted age.
     * @param fileName Name of file to load from
     * @param maxAge Maximum permissible age of the file in milliseconds, or 0 for no limit.
     * @return The loaded Playlist or null if an error occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null for a stale, missing, unreadable, cancelled or failed load. On a cancel the
        // caller's LOADING status is left as it is.
        Playlist playlist = null;

        // Kept in a field, not a local, so onStartCommand and onDestroy can cancel it from the
        // main thread while this worker thread loads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Has the play list expired and needs to be reloaded?
                    long millsSinceLoaded = now - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, which is over the limit, so the status is STALE and null is
                    // returned. A negative age (a timestamp in the future) is also stale. With
                    // maxAge 0, nothing is ever stale.
                    if (maxAge > 0L && (millsSinceLoaded < 0L || millsSinceLoaded > maxAge)) {
                        // Play list has expired and needs to be reloaded
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Play list is fresh - read contents ready for use.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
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

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one used in writeStatus. Otherwise this always
        // returns UNKNOWN.
        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored string that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------
    /**
     * Broadcast manager, only broadcasting to components in this app
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist loader used by load/save
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * If this is set true, then any long-running operation in progress will be cancelled
     */
    private volatile boolean cancelled;

    /**
     * Sets the status to the specified value and saves it in the shared preferences
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError and the not-loaded broadcast report the field copy. The static query
        // methods read the persisted copy.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String statusName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Load options
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAge = intent.getLongExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                // broadcastError then leaves out the FILENAME extra when the name is null.
                if (fileName != null && !"".equals(fileName)) {

                    // Cancellation is checked after the load returns, because loadPlaylist does
                    // not report it. cancelled is set on the main thread in onStartCommand and
                    // stays true for the rest of this instance's life.
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Loading may have been cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                         if (playlist != null) {
                             // Let interested parties know that the playlist load has been successful.
                             final Intent broadcastIntent = new Intent();
                             broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                             broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                             // The static playlist is replaced before sending, so receivers
                             // calling getCurrentPlaylist get the one just loaded.
                             currentPlaylist = playlist;
                             broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
                             broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                             broadcastManager.sendBroadcast(broadcastIntent);
                         }
                    } else {
                        // Let interested parties know that the playlist load has failed.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries what loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                        broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Send failed loading intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot of the static field, so setCurrentPlaylist on another thread
                // cannot swap the playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist filteredAndExpanded = null;

                    // Expand options
                    final String id = playlist.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off saving. A null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get an instance of the application resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Local copy of the volatile field, so the chain below keeps using
                                // this builder even if the field is reassigned.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                filteredAndExpanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        } // Else resources no longer available
                    } // Else playlist no longer valid

                    // Expansion may have been cancelled.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (filteredAndExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (filteredAndExpanded != null) {
                            // Let interested parties know that the playlist has been expanded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers reading getCurrentPlaylist get
                            // the expanded playlist.
                            currentPlaylist = filteredAndExpanded;
                            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", filteredAndExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // Saving replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING,
                            // and sends its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(filteredAndExpanded, fileName);
                        }
                    } else {
                        // Send failed expanding intent
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Send failed expanding intent - nothing to expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Currently nothing to do here
            }
        }
    }

    /**
     * Send an intent to all interested components that the play list was saved successfully.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an intent, containing the current status, filename and/or play list Id.
     * @param fileName File containing playlist.
     * @param playlistId Id of expanded playlist.
     */
    private void broadcastError(String fileName, String playlistId) {

        // Let interested parties know about the failure.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the queue. A CANCEL
        // handled only in onHandleIntent would wait behind the running operation, so the flags are
        // set here.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the Playlist to the given file.
     *
     * @param playlist Playlist to save
     * @param fileName Name of file to save as
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, a null or empty file name and an IOException all fall through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * @return {@code true} if a load or expand operation is in progress, {@code false} otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Reads the persisted status, so it reflects the last status written by any instance.
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return {@code true} if a save or expand operation is in progress, {@code false} otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return {@code true} if an expand operation is in progress, {@code false} otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
}
