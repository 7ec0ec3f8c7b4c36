/*
 * Shows a radio station list in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, which holds the playlist actually being played. The playlist is either built at
 * once from resource arrays or obtained from Radio39574_PlaylistManager, which loads a saved JSON
 * file or expands the arrays and answers by local broadcast. onStart binds the service and
 * registers receivers for service, ringtone-service and playlist-manager broadcasts, and onStop
 * releases all of them, so UI updates arrive only while the activity is started. Context-menu
 * actions cover playback, cache downloads, sharing, track info and setting sounds, the last
 * through write-settings and storage permission steps that carry the pending request in fields.
 * Automatic first playback is shared between refreshPlaylistView and the service connection:
 * whichever has both a playlist and a service first consumes it.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity for playing audio.
 */
public class Radio39574 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog both
     * switch on them, so the two values must stay distinct from each other and from any id the
     * superclass handles.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group for the track-info entry. onContextItemSelected tests this group before
     * switching over groups 1 to 4 and 11 to 19, so it must not take one of those numbers or that
     * action would never be reached.
     */
    private static final int CONTEXTMENUGROUP_SHOW_TRACK_INFO = 6;
    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service is playing. doInBackground reads the activity field without a null
     * check, so it must be assigned before execute. onStop cancels the task and drops the
     * reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio39574 activity;

        /**
         * Scan the playlist's cached items to make sure each item's status reflects
         * whether the file actually exists and whether it is playing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache entry is changed; it is the result handed to
            // onPostExecute, which redraws the list only in that case.
            boolean syncNeeded = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and download permission are read once per run, not once per item, so
                // every item in one pass sees the same answer.
                final boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                final boolean canDownload = StorageUtils.isDownloadAllowed();
                // Two passes follow: with a bound audio service the pass also corrects playing,
                // streaming and paused states; without one it only checks pins and downloaded
                // files.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, items are compared against
                    // AudioItem.empty() instead of the service's item, and the now-playing block
                    // below is skipped because isPlayingCurrentPlaylist is false.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem()
                                                 : AudioItem.empty();
                    final int playlistSize;
                    AudioItem cachedItem;
                    String key;
                    boolean isNowPlaying;
                    CacheItem item;
                    CacheItem.CacheState status;
                    playlistSize = activity.playlist.size();
                    // isCancelled is tested on every item so that cancel(true) from onStop ends a
                    // long scan early; onPostExecute then also skips the redraw.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        cachedItem = activity.playlist.getItem(i);
                        // Null items are skipped without touching the cache, so a sparse playlist
                        // does not stop the scan.
                        if (cachedItem != null) {
                            key = cachedItem.uri;
                            isNowPlaying = cachedItem.isSameAs(currentAudioItem);
                            // Only tracked uris have cache entries to correct; for an untracked
                            // uri only the now-playing block further down can set a state.
                            if (activity.audioCacheService.isTracked(key)) {
                                item = activity.audioCacheService.getItem(key);
                                // A pinned entry stays pinned only while storage is mounted and
                                // its file exists; for example, an unmounted card makes
                                // podcastDownloaded false and unpins every pinned item.
                                if (item.pinned) {
                                    boolean podcastDownloaded = externalStorageMounted
                                            && activity.cachedFileExists(item.fileName);

                                    // If downloaded but pin not pointing at valid file...
                                    if (!podcastDownloaded) {
                                        // Unpin it
                                        activity.audioCacheService.setPinned(key, false);
                                        syncNeeded = true;
                                    }
                                } else {
                                    // An unpinned entry in DOWNLOADED state is either pinned, when
                                    // its file exists, or reset to NONE; both outcomes count as a
                                    // change.
                                    status = item.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean podcastDownloaded = externalStorageMounted
                                                && activity.cachedFileExists(item.fileName);

                                        if (podcastDownloaded) {
                                            // If downloaded and pin is valid, pin it
                                            activity.audioCacheService.setPinned(key, true);
                                        } else {
                                            // Cached file does not exist anymore
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        syncNeeded = true;
                                    }
                                }
                                // The state is read again from the same item object after the
                                // corrections above, and the next checks decide on downloads and
                                // stale playing states.
                                status = item.state;
                                // Queued items are downloaded only when downloads are allowed, and
                                // then only remote items that are not live streams, since a live
                                // stream has no finite file to fetch.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (cachedItem.isRemote() && !cachedItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(cachedItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED,
                                    // for example after the service moved to another track.
                                    if (!isPlayingCurrentPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // chosen by isStreaming, or PAUSED while paused; in any other service
                            // state its cache state is left as it is.
                            if (isPlayingCurrentPlaylist && isNowPlaying) {
                                AudioCacheService audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setState(key, status);
                                    syncNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setState(key, status);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Pass without a bound audio service: the same pin and downloaded-file rules
                    // as above, but no playback states are touched and no downloads are started.
                    AudioItem cachedItem;
                    CacheItem item;
                    String key;
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        cachedItem = activity.playlist.getItem(i);
                        if (cachedItem != null) {
                            key = cachedItem.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                item = activity.audioCacheService.getItem(key);
                                if (item.pinned) {
                                    boolean podcastDownloaded = externalStorageMounted
                                            && activity.cachedFileExists(item.fileName);

                                    // If downloaded but pin not pointing at valid file...
                                    if (!podcastDownloaded) {
                                        // Unpin it
                                        activity.audioCacheService.setPinned(key, false);
                                        syncNeeded = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean podcastDownloaded = externalStorageMounted
                                            && activity.cachedFileExists(item.fileName);

                                    if (podcastDownloaded) {
                                        // If downloaded and pin is valid, pin it
                                        activity.audioCacheService.setPinned(key, true);
                                    } else {
                                        // Cached file does not exist anymore
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return syncNeeded;
        }

        /**
         * Called when the AsyncTask is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Called after the AsyncTask has executed, on the main thread.
         * Refreshes the list adapter if any cached item changed.
         * @param result Whether any cached item changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a boolean on every path, so the cast to Boolean holds.
            final Boolean syncNeeded = (Boolean) result;
            // A cancelled task does not redraw, and the list is redrawn only when an entry changed
            // and the view and adapter exist; the whole adapter is refreshed, not single rows.
            if (!isCancelled()) {
                if (syncNeeded && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with R.string.no_track when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reference to a running cache sync, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text: reset to 0 for new info, saved on state save, and
     * reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; set when the info entry is chosen and cleared by
     * showTrackInfo or a cancel. It is saved as a Parcelable, so a recreated activity still knows
     * a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track-info texts filled by fillTrackInfo, drawn by onPrepareDialog and carried across
     * recreation through the saved state; an empty or null text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by differsFromLastFailure; when a live stream's uri equals it, onPrepareDialog
     * shows info without downloading metadata. Saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True on a fresh launch not started from a notification; refreshPlaylistView or
     * onServiceConnected consumes it and plays track 0 if the service is idle.
     */
    private boolean autoStartPending;
    /**
     * Whether the playlist goes through the playlist manager; decides saving in onStop and
     * reloading in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Set true when the instance is retained for a configuration change and reset in onPause.
     */
    private boolean configurationChanging;

    /**
     * Must exist in the layout: onCreate, playTrack, the prev and next buttons and the broadcast
     * receivers call it without a null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The activity's playlist; replaced when the manager loads or expands one and by the service's
     * own copy when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    private CacheStatusSource cacheNotifier;

    /**
     * View references are looked up lazily; trackTitleView and seekBar are set to null in onStop,
     * and trackTitleView also in playTrack, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to AppUtils.getAppName for the share text fallback; -1 means not yet set, and
     * onCreate assigns it once.
     */
    int fallbackTitleRes = -1;

    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request that is
     * waiting on a dialog or permission result; -1 means nothing is pending, and each outcome
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Start index to begin playback when service is bound. Set to -1 to disable.
     * It will be reset to -1 only AFTER it is consumed, so test before setting.
     */
    private int autoPlayTrackIndex = -1;

    // Settings
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Toast reused for all short messages.
     */
    private Toast toast = null;

    /**
     * Text color to use in parts of the UI.
     */
    private int textColor = 0xdfffffff;

    /**
     * Highlight color.
     */
    private int highlightColor = textColor;
    /**
     * Toolbar colour from onToolbarSwatchReady, applied as the controls' background.
     */
    private int toolbarColor;

    // Service status
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection arrives; onStop unbinds when either
     * this or serviceBound is set, so a bind still connecting is released too.
     */
    private boolean bindRequested = false;

    // Features
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * with them false the ringtone, notification and alarm entries are never offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Special features
    private boolean showShareAction = true;

    // UI
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there, on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * Get a "listening to" text for a track.
     *
     * If possible, supply [Title] ([Album], [Artist], [Year]),
     * else supply the track URI.
     * @param audioItem The AudioItem to use.
     */
    private String buildListeningToText(AudioItem audioItem) {
        // Builds "Title (Album, Artist, Year)" with only the parts present, then appends the uri
        // for remote items. Example: title "Song", album "A", no artist, year "1999", local file
        // gives "Song (A, 1999)"; with no title the uri alone is used and not appended again. A
        // null item yields an empty entry, yet the result is still the formatted
        // R.string.listening_to text.
        String entry = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    entry = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    entry = title + " (";
                    if (hasAlbum) {
                        entry += album;
                        if (hasArtist) {
                            entry += ", " + artist;
                        }
                        if (hasYear) {
                            entry += ", " + year;
                        }
                    } else if (hasArtist) {
                        entry += artist;
                        if (hasYear) {
                            entry += ", " + year;
                        }
                    } else if (hasYear) {
                        entry += year;
                    }
                    entry += ")";
                } else {
                    entry = title;
                }

                if (audioItem.isRemote()) {
                    String provider = audioItem.uri;
                    if (entry.length() > 0) {
                        entry += " ";
                    }
                    entry += provider;
                }
            }
        }

        return getString(R.string.listening_to, entry);
    }

    /**
     * Start a request to change ringtone/alarm/notification but only
     * if we have the required permission.
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param track Index in playlist whose audio will be made the ringtone.
     */
    private void requestRingtoneWithPermission(int type, int track) {
        // Stored first because the dialog listeners and onRequestPermissionsResult read these
        // fields later, after this method has returned.
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        // Three outcomes: without storage permission, either show a rationale dialog or request
        // directly; with it, set the sound at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to the matching
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio39574.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                // Both dialog buttons share this listener, so the negative button
                                // lands here and clears the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener);
            } else {
                // Direct request using type as the request code, the same code convention as the
                // rationale path.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other value sets
            // nothing but still clears the pending request below.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the PlaylistManager to load the saved playlist.
     * @param maxAgeMillis Maximum age of the saved playlist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file if it is no older than
        // maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is
        // handled by PlaylistManagerReceiver, the second case expanding instead.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.LOAD",
                null,
                this,
                Radio39574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio39574_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a fetch ends, with the result or null. Task and item are cleared first so that a
     * state save no longer records a fetch in progress, and the dialog work is posted to the
     * main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the next
                    // info request creates a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from an item and its stream metadata.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        String shoutcast;
        // With stream metadata the title gets the song title two line breaks below it, e.g. item
        // "Station" and song "Tune" give "Station", blank line, "Tune"; an empty song title leaves
        // the item title alone. A non-zero status selects the online text, zero the offline one.
        if (result != null && result != DownloadResult.empty()) {
            final String NL = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + NL + NL + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline) + NL +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Null or empty result: only the item title, and an empty stream section, which
            // onPrepareDialog then hides.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared for every item filled here, so those dialog sections
        // are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Set shuffle mode for this playlist and the playing playlist.
     * Set shuffle mode in preferences for next playlist.
     * @param mode A ShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Applies the mode to this activity's playlist and to the one the service plays, which can
        // differ, and stores its name under "PLAYLIST_MODE"; commit writes synchronously. A null
        // or empty message shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set repeat mode on playlists and set the preference so the next
     * playlist will also have the chosen repeat mode.
     * @param repeat The RepeatMode to set.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        // Sets the mode through the service, on this playlist, and in "REPEAT_MODE" for later
        // playlists; a null or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a simple confirmation dialog.
     * @param message Message to show.
     * @param onPositiveButtonClickListener Listener for the dialog's buttons.
     * @param onDismissListener Listener called if the dialog is canceled.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onPositiveButtonClickListener, final DialogInterface.OnCancelListener onDismissListener) {
        // The same listener serves OK and Cancel, so it must tell them apart by the which
        // argument; the cancel listener covers back-press and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                      .setMessage(message)
                      .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
                      .setNegativeButton(android.R.string.cancel, onPositiveButtonClickListener)
                      .setOnCancelListener(onDismissListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Swap play and pause icons as needed.
     * @param showPause Supply whether Pause button should be shown, or false
     *                  if we should show the Play button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked for and the service holds this activity's playlist;
        // otherwise Play is shown, so controls never show Pause for another playlist.
        boolean playSwitchedOn = false;
        if (showPause && isPlayingCurrentPlaylist()) {
            playSwitchedOn = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playSwitchedOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playSwitchedOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the cached file with the given name exists.
     */
    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the path the cache service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl; a null uri counts as equal and
     * returns false.
     */
    private boolean differsFromLastFailure(final String uri) {
        boolean different = false;
        if (uri != null) {
            different = !uri.equals(lastFailedUrl);
        }

        return different;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the request for that code once
     * writing is allowed.
     */
    private void requestWriteSettingsWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Show explanatory dialog
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener,
                cancelListener);
    }

    /**
     * Show a progress animation on the refresh item, or remember to do so
     * once the menu item is available.
     */
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate, so the request is remembered
        // and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stop any existing progress animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Pending is cleared even when no menu item exists, so a stopped refresh is not replayed
        // later.
        progressPending = false;
    }

    /**
     * Show a message to the user.
     *
     * @param message The message to show.
     */
    private void showToast(final String message) {
        // One Toast is reused, so a new message replaces the text of the current one instead of
        // queueing another; null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int toolbarTextColor) {
        // -1 means take the colour from the toolbar theme attribute; if the attribute is missing,
        // textColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.textColor = toolbarTextColor;
            }
        } else {
            this.textColor = toolbarTextColor;
        }
        // Highlight starts equal to the text colour and becomes the theme's secondary colour when
        // a toolbar theme exists.
        this.highlightColor = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.highlightColor = ThemeUtils.getSecondaryColor(
                                      ThemeUtils.resolveTheme(this, toolbarTheme), textColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        final TextView trackTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (trackTimeCurrent != null) {
            trackTimeCurrent.setTextColor(textColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set this AudioItem as an alarm clock, ringtone, or notification sound.
     * @param index Index into playlist of item to set.
     * @param type Sound type; one of RingtoneManager.TYPE_ALARM,
     *             RingtoneManager.TYPE_NOTIFICATION, or
     *             RingtoneManager.TYPE_RINGTONE.
     */
    private void setRingtoneFromTrack(final int index,
            final int type) {
        // Checks in order: storage mounted, playlist present, index valid, item not a live stream,
        // and telephony for ringtones; the first failing check shows its own long toast. On
        // success SetRingtoneService receives the item, the playlist folder and the type, and
        // replies by broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than alarm, notification and
                        // ringtone, so type must be one of those three.
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                                       SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show track playing time.
     * @param text Text to display in time view.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the playlist index, then reads the item from the adapter, so playlistView must exist.
     * With an item and a service it hands over this playlist and sends a play intent carrying the
     * index; with no service only the index moves.
     */
    private void playTrack(final int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track)
                             : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
            startService(intent);

            // Cleared so the next updateNowPlayingUi, which sets the title only while this
            // reference is null, looks the view up and writes the new now-playing text.
            trackTitleView = null;

            // Binds with the play intent when not yet bound; otherwise the UI is refreshed at once
            // from the bound service.
            if (!serviceBound) {
                bindRequested = true;

                // Start observing service
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Show track title.
     * @param status Text to display in title view.
     */
    private void setTrackTitle(final String status) {
        // Stored before the view lookup so the title survives recreation even when the view is
        // missing.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId = 0;
        // Any other value throws IllegalArgumentException, which the toasts in
        // setRingtoneFromTrack would propagate.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                                                   String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Get a string that can represent this activity in event names.
     *
     * Lower-case activity type plus "_event".
     */
    private static String getEventPrefix() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Send expansion request to PlaylistManager and start progress animation.
     */
    private void expandPlaylist() {
        // Registers a new empty playlist with the manager, carrying the current shuffle mode and
        // repeat OFF, then passes the resource array ids; the manager fills, saves and broadcasts
        // PLAYLIST_EXPANDED or ERROR. The refresh animation runs until one of those arrives.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio39574_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio39574/radio_playlist_129";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = this.getClass().getName();

        Radio39574_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio39574_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio39574_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio39574_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio39574_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio39574_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Set or update the list adapter, restore the list scroll position and
     * start any pending automatic playback.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use, with this activity as all three listeners and the
        // radio row layout; later calls only swap its playlist. Then restores scroll and handles a
        // pending start.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                                                this,
                                                this,
                                                playlist,
                                                R.layout.audio_list_row_radio39574));
        } else {
            PlaylistAdapter adapterInterface = (PlaylistAdapter) playlistView.getAdapter();
            if (adapterInterface != null) {
                adapterInterface.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // A pending start runs only with both playlist and service. It plays when the service is
        // stopped, or paused on another playlist; e.g. paused on this playlist does not play. The
        // flags are cleared either way, so the request runs at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Preferences shared under a fixed name, holding the shuffle and repeat choices.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get effective ShuffleMode to use.
     * @return The ShuffleMode to use.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Priority: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls
     * there; nothing happens without a layout manager.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when a playlist exists. Nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int listIndex = -1;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                // If no item is fully visible, show first item.
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine if the playlist selected within this activity is currently playing.
     * @return true if the service's playlist is the same as this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Check if app can write to settings.
     * @return true if we can write to settings.
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so the answer is true there.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned; PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, means none.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() !=
                            TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Check if shared storage is mounted
     * @return true if shared storage can be written and read.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Set up views based on current state of audio playback.
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this activity's playlist. An inactive service
        // shows "0:00"; an active one shows its position, with -1 meaning unknown and shown as
        // "0:00", and while playing schedules progressUpdater one second later.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (!audioService.isActive()) {
                setTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.formatMillis(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Send request to PlaylistManager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio39574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio39574_playlist.json");
        Radio39574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand the new playlist to the audio service, keeping the current track
     * and player state of the playlist the service is playing.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's position. It returns
        // without handing over when the service plays a playlist that neither matches the current
        // one nor is the same as newPlaylist. Callers assign newPlaylist to the field playlist
        // before calling, so matches compares against it.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item, then by uri, and -1 leaves the index unchanged.
                    int track = playingPlaylist.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(track),
                                               audioService.getCurrentItem())) {
                        // Position to current item
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes the service's playback state, so a paused or playing
                // state carries over to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as a click during a list change, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics hook: track play
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio39574");
    }

    /**
     * Group id selects the action and item id carries the track index; onContextItemSelected reads
     * both back. An invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        item = playlist.getItem(trackIndex);
        if (item != null) {
            // Only a real item gets the track-info entry; a null item only changes the header
            // title.
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENUGROUP_SHOW_TRACK_INFO, trackIndex, 0,
                     R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                     trackIndex,
                     0,
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                     trackIndex,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3,
                     trackIndex,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4,
                     trackIndex,
                     0,
                     R.string.audio_context_menu_share);
        }
    }

    /**
     * Get human-readable title for this activity, used when logging analytics.
     *
     * @return Value of R.string.Radio39574_activity_title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio39574_activity_title);
    }

    /**
     * Get human-readable title for activity type, used when logging analytics.
     *
     * @return "Radio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return false; this activity leaves the window color alone.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get names of immediate parent activities.
     *
     * @return Array of parent activity names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Return true if an app bar should be shown.
     *
     * @return true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        // Code 50 comes back from the write-settings screen. The result code is ignored and
        // permission is checked again; if allowed, a stored request continues, otherwise it is
        // dropped.
        switch (requestCode) {
            case 50:
                // If user enabled writing settings, then request ringtone
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneWithPermission(pendingRingtoneType,
                                                      pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks of controls
     */
    @Override
    public void onClick(final View view) {
        // Dispatches on view id; play, pause and stop need a bound service and do nothing without
        // one.
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the intent, so the index in the intent
                // refers to it; 0 is used without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics hook: track play
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio39574");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           Radio39574.this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Radio39574.this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the list's
            // own index moves and the rows are redrawn. A true result implies the service is
            // bound.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes; a null mode counts as sequential, so the first press
            // turns shuffle on.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == null || mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // In sequential mode, so switch to shuffle.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                // Currently in shuffle mode, so switch to sequential.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a null mode counts as OFF, so the
            // first press repeats the current song.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : null;
            if (mode == null) {
                mode = Playlist.RepeatMode.OFF;
            }
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch
        // that ends in showTrackInfo.
        if (groupId == CONTEXTMENUGROUP_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 are honoured only while their feature flag is on. Without
                // write-settings permission the request first goes through the system screen, then
                // through the storage permission.
                case 1:     // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(1,
                                                          itemId);
                        } else {
                            requestWriteSettingsWithPermission(1,
                                                        itemId);
                        }
                    }
                    break;
                case 2:     // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(2,
                                                          itemId);
                        } else {
                            requestWriteSettingsWithPermission(2,
                                                        itemId);
                        }
                    }
                    break;
                case 3:     // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(3,
                                                          itemId);
                        } else {
                            requestWriteSettingsWithPermission(3,
                                                        itemId);
                        }
                    }
                    break;
                case 4:     // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningTo = buildListeningToText(audioItem);
                                // The fallback applies only when the built text is empty, and uses
                                // the app name through the listening-to string.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, fallbackTitleRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Downloads a remote, non-live item and plays it when done. The play intent
                // carries index, player type 3, playlist id, manager prefix, optional title and a
                // pending intent that reloads the saved playlist. Each pending intent gets its own
                // RequestCodes.next() code, so they stay distinct.
                case 11:
                    // Download single track and play it when downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio39574_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio39574_PlaylistManager.createLoadIntent(this,
                                    "Radio39574_playlist.json");
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent adderIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (adderIntent != null) {
                                // A bound cache service starts the download directly; without one,
                                // a DOWNLOAD intent with AUTOPLAY true carries the same pending
                                // intent to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                                                    false,
                                                                    true,
                                                                    adderIntent);
                                } else {
                                    // Cache service will execute intent when
                                    // downloaded.
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                          audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                          true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                                          adderIntent);
                                    startService(downloadIntent);
                                }
                                // Analytics hook: track play
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio39574");
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, no playback: through the bound cache service, or by a DOWNLOAD
                // intent with AUTOPLAY false when unbound. Local and live items are skipped.
                case 12:
                    // Download single track to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; without one the entry does nothing.
                case 13:
                    // Dequeue or forget cached track
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen item.
                case 15:
                case 14:    // Play item
                    playTrack(itemId);
                    // Analytics hook: track play
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio39574");
                    break;
                // Pauses only when the service holds this playlist and the chosen item is its
                // current one; other items are left alone. Stop below uses the same test.
                case 16:    // Pause item
                    if (audioService != null && playlist != null) {
                        boolean shouldPause = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                shouldPause = true;
                            }
                        }
                        if (shouldPause) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:    // Stop item
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                shouldStop = true;
                            }
                        }
                        if (shouldStop) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the item the service is playing, seek to 0 and zero its cache progress; for
                // other items only the cache progress is zeroed. The rows are redrawn when
                // anything changed.
                case 18:    // Reset item position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(itemId),
                                0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file through the bound cache service, or by a DELETE
                // intent when unbound.
                case 19:    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item consumed; unknown groups returned super's answer
        // above.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // True when the track-info dialog was open or its fetch was running; it forces a load with
        // zero maximum age below.
        boolean restoredShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio39574_activity_title);

        // Replace stub music controls with the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. NO_ID (-1) as inflated id keeps the
        // id from the layout; if nothing was inflated the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list its size does not change with its content, sparing layout
        // passes.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Runs once, while fallbackTitleRes still holds -1.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getAccentColor(this);
        }

        // Check for inherited state
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A saved fetch item means the info dialog flow was in progress, so it counts as
            // showing track info.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for intent extra
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not start the
        // same autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Start playing, if needed.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // Load the default playlist.
        if (Radio39574_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio39574_track_types,
                        R.array.Radio39574_track_files);
            }
            if (Radio39574_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio39574_track_types,
                    R.array.Radio39574_track_files);
            // An expandable list is loaded through the manager, at most one day old (86400000 ms =
            // 24 h) or with zero age while track info is being restored; otherwise the playlist is
            // built here at once from the four resource arrays.
            if (playlistExpandable) {
                needRefresh = true;

                // Load saved playlist
                long maxAgeMillis = showingTrackInfo || restoredShowingTrackInfo ? 0L :
                                                          86400000L;     // 1 day
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio39574/radio_playlist_129";
                builder = builder.addTracks(this,
                        R.array.Radio39574_track_files,
                        R.array.Radio39574_track_titles,
                        R.array.Radio39574_track_descriptions,
                        R.array.Radio39574_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Set hardware volume keys to control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Save display rotation, so we can tell when it changes.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The activity calls this once per id and keeps the dialog until removeDialog;
        // onPrepareDialog runs on every showDialog and fills or starts the content.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        // OK and cancel both end the showing state, so a later
                                        // state save no longer records an open dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates it again; with no task, nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the app bar with its icon; without the feature it is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a pending animation requested
        // earlier starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not arrive after destruction; the blinker is
        // stopped so it stops toggling the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it.
                saveListPosition();
                expandPlaylist();
                // Analytics hook: track playlist expansion
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio39574");
                handled = true;
                break;
            // Repeat items are handled only with a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text while active and not the "no track" text,
                // appending the uri of a remote item; otherwise the list's current item; otherwise
                // the app-name fallback.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                        !status.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = buildListeningToText(audioItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, fallbackTitleRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                       Radio39574.this,
                                       audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position and playback state are saved on every pause, including before the activity
        // stops.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem audioItem;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "no title" text instead of a blank line.
                    String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                         trackInfoTitle :
                                         getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream info, description)
                // follows the same rule: heading, divider and text are shown when the text is
                // non-empty and gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the text has been laid out;
                        // scrolling at once would find no content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                                      .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start async task to fetch track info and display it
                audioItem = trackInfoItem;
                // With no item there is nothing to fetch, so the dialog is removed; removal is
                // posted so it runs outside this preparation call.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live stream: a uri equal to the last failure shows info from an empty result
                // without downloading; otherwise a Downloader fetches stream metadata and its
                // listener reports back with the result.
                if (audioItem.type.isLiveStream()) {  // Get stream info
                    String desc = audioItem.uri;
                    if (!differsFromLastFailure(desc)) {
                        showTrackInfo(audioItem, DownloadResult.empty());
                        break;
                    }
                    trackInfoItem = audioItem;
                    Radio39574TrackDownloadListener callback = new Radio39574TrackDownloadListener(this, audioItem);
                    Downloader downloader = new Downloader(callback);
                    trackInfoTask = downloader;
                    downloader.execute(new String[] {desc});
                } else {    // Get file info
                    trackInfoItem = audioItem;
                    final AudioItem finalAudioItem = audioItem;
                    Radio39574TrackInfoLoadListener callback = new Radio39574TrackInfoLoadListener(this, finalAudioItem);
                    // Asset files are opened with the playlist folder as prefix, e.g. folder
                    // "radio" and uri "a.mp3" give "radio/a.mp3"; other files are read remotely by
                    // uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalAudioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[],
            final int[] grantResults
    ) {
        // Request codes 1 to 3 are the ones used by requestRingtoneWithPermission; the sound is
        // set only when the first result is granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                                         RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                                         RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                                         RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
                break;
        }

        // Cleared after every result, granted or not, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed. EXPANDED means the manager's last step was an
        // expansion, which is repeated; SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio39574_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;    // 1 day
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress, so a recreated activity treats track info as
        // showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        // Get track info dialog, if being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing and its view exists;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View infoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
                trackInfoScrollY = infoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Service is bound here, and receivers for audio updates are registered.
     */
    @Override
    public void onStart() {
        // Binds the audio service and registers three receivers. Each is registered only when its
        // field is null, and onStop unregisters it and sets the field to null, so start and stop
        // cycles never register twice.
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Subscribe to events
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start observing service
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for service messages
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver for SetRingtoneService messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register receiver for PlaylistManager messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls for a service that was still bound; the first bind updates them
        // again when it connects.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would overlap.
        if (playlistExpandable &&
                !Radio39574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it does not touch the list after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound || bindRequested) {
            // Unbinds when bound or a bind is still pending, then clears both flags so onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unsubscribe audio service events listener
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unsubscribe SetRingtoneService events listener
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unsubscribe PlaylistManager events listener
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after restart, and a refresh
        // animation is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary colour; the text colour is applied in either case.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout that must provide the stub, buttons, recycler and ad container this activity
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * While the service plays, re-posts itself every second through the seek bar, or through the
     * time view when there is no seek bar; a position of -1 shows "0:00". It stops posting once
     * the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Update the seek bar and time text once a second while playing.
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatMillis(
                                                seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.formatMillis(
                                                seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; started when playback pauses
     * and stopped, with the view made visible, on other states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * On connect, keeps the cache service, marks it bound and points it at its cache files; on
     * disconnect only the flags and notifier are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service)
                .serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Radio39574_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    /**
     * Receiver class.
     * Receives updates from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates controls from service broadcasts, and ignores them while the service plays
         * another playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages about other playlists
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // Fetch status
                String statusString =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // Update controls
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the new title, Pause and a zeroed time; playing and stopped
                    // states also end blinking and show the time view.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows Play and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes seek bar and time, shows Play and stops blinking; the
                        // title is cleared unless it already shows the "no track" text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the title unless it shows the "no track" text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so playing markers follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is in milliseconds, 0 when missing, and goes to the seek bar when
                // present and always to the time text.
                if (seekBar != null) {
                    int songPosition =
                        intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(songPosition);
                    setTimeText(TimeFormatter.formatMillis(songPosition));
                } else {
                    int songPosition =
                        intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatMillis(songPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; a non-empty one is blanked while the service
                // is stopped and the title does not already read "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Keeps the service, refreshes the controls and blinks if paused on this playlist. Then it
        // gives the service this playlist when it has none or an empty one, or adopts the
        // service's copy when it is the same playlist, and handles a pending start.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService =
                (AudioService) ((ServiceBinder) service)
                .serviceReference.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    final AudioService.PlaybackState status =
                        audioService.getPlaybackState();

                    // Update controls
                    switch (status) {
                        case Paused:
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service playlist is replaced with this one without starting playback.
                if (currentPlaylist == null ||
                    currentPlaylist.size() == 0) {
                    // No playlist was loaded yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                } else {
                    // Take over the service's copy of this playlist
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                                                  .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // This competes with refreshPlaylistView() for the pending start. Whichever runs
                // first with both playlist and service present clears the request, so playback
                // starts once. As there, it plays only when the service is stopped, or paused on
                // another playlist.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Same rule as in refreshPlaylistView: an explicit index wins over starting at
                // track 0, and the flags are cleared even when the service is busy.
                if (autoPlayTrackIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Automatically play first track
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver class.
     * Receives updates from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver class.
     * Receives updates from Radio39574_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists delivered by the manager and reacts to its errors.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's queue is replaced only when the service is bound and has no
                // playlist or the same one as this activity.
                boolean replaceQueuedPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replaceQueuedPlaylist = false;
                }
                Playlist.RepeatMode consecutiveMode = Playlist.RepeatMode.OFF;
                // Read before the new playlist is assigned, so the new playlist takes the shuffle
                // mode of the previous one, or the service's or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist =
                    Radio39574_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = consecutiveMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Save loaded playlist
                    savePlaylist();
                    if (replaceQueuedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Controls are refreshed and blinking resumes if the service is paused on this
                    // playlist.
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            final AudioService.PlaybackState status =
                                audioService.getPlaybackState();

                            // Update controls
                            switch (status) {
                                case Paused:
                                    if (blinker != null) {
                                        blinker.start();
                                    }
                                    break;
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example too old, so the list is expanded from
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but the freshly expanded list is not saved here, and
                // the refresh animation stops.
                boolean replaceQueuedPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replaceQueuedPlaylist = false;
                }
                Playlist.RepeatMode consecutiveMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist =
                    Radio39574_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = consecutiveMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Do not save when just expanded
                    if (replaceQueuedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Radio39574.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only a failed expansion
                // stops the animation, other errors leave the UI as it is.
                final String statusString =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
