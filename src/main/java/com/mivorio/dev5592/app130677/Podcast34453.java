/*
 * Shows one podcast playlist in a RecyclerView and lets the user play, stream, download, rewind,
 * share or use tracks as ringtones through AudioService, AudioCacheService and SetRingtoneService.
 * The playlist is either built at once from resource arrays or, when the arrays are expandable,
 * loaded or expanded by Podcast34453_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver; that receiver swaps in the new playlist and rebinds the adapter.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it, so
 * audioService and cacheService can be null outside that window and nearly every method checks
 * them first. CacheSyncTask runs after the cache connects or reloads, making cache entries agree
 * with files on disk and with the player's state. Track details use the managed-dialog API: a
 * progress dialog starts a background loader in onPrepareDialog, and the loader's callback posts
 * the info dialog back onto the main thread.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as click listener for the player buttons and as the item-click and context-menu callback
 * for both PlaylistListener and PlaylistAdapter, so list rows and the buttons all land in methods
 * of this one activity.
 */
public class Podcast34453 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Lower-cased by getAnalyticsEventName, so that method yields "podcast_event".
     */
    private static final String ANALYTICS_ACTIVITY_TITLE = "Podcast";
    /**
     * Static switch checked in onCreateItemContextMenu; while it is false the download-and-play
     * and download-only entries are left out, but cancel, stream and the play controls still
     * appear.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared across instances and asked by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * -1 means no theme chosen yet; onCreate fills it from AppUtils.getAccentColor, and it is
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeIndex = -1;

    /**
     * Text last shown in the title view; saved under "StatusText" and written back to the view in
     * onCreate after a restart.
     */
    private String statusText;

    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the info dialog: setTrackInfo writes them,
     * onPrepareDialog shows each one that is non-empty, and they go through the saved-state bundle
     * so a rotated dialog keeps its text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * a loader; it is cleared when the result is shown, when the progress dialog is cancelled, and
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's page is fetched again; volatile
     * so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The loader now running for pendingItem; kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True while the info dialog is meant to be visible; both the OK and cancel listeners clear
     * it, and it is saved so onCreate can choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current list model; replaced by PlaylistManagerReceiver on load or expand, and by the
     * service's own instance in audioConnection when both hold the same playlist, so fields such
     * as current index are then shared with the player.
     */
    private Playlist playlist;

    /**
     * Background pass over every playlist item that brings AudioCacheService entries in line with
     * the files on disk and, when AudioService is bound, with what is actually playing;
     * onPostExecute redraws the list only if some entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set to true by any write to the cache service, so the list is redrawn only when
            // something changed.
            boolean result = false;
            // Local copy of the outer field, so a later null assignment to it in onStop cannot
            // make this background pass fail halfway.
            AudioCacheService cacheService = Podcast34453.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                // With a bound player the loop also fixes playing, streaming and paused marks;
                // without one only the pinned and downloaded checks below are done.
                if (audioService != null) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item; the playingList checks further down keep it from marking any row here
                    // as playing.
                    AudioItem currentItem = (playingList ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    // isCancelled is tested on each step, so cancel(true) from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // A pinned entry loses its pin when external storage is missing or
                                // the cached file no longer exists, e.g. after the user deleted it
                                // outside the app.
                                if (cacheItem.pinned) {
                                    // Check if file path does not exist
                                    boolean fileExists = (storageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName));
                                    if (!fileExists) {
                                        cacheService.setPinned(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file path exists
                                    boolean fileExists = (storageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName));
                                    // A downloaded but unpinned entry is pinned if its file is
                                    // found, or reset to NONE if not; in both cases result becomes
                                    // true.
                                    if (fileExists) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries resume downloading only when StorageUtils allows
                                // it and the item is remote and not a live stream, since a live
                                // stream has no end to cache.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current item of the playing playlist is out of date, for
                                    // example after playback moved on while the activity was
                                    // stopped, so it becomes STOPPED.
                                    cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's mark is taken from the player: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED; when the player is stopped no state is written.
                            if (playingList && isCurrentItem) {
                                CacheItem.CacheState status = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    cacheService.setState(fromUri, status);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No bound player: only the pinned and downloaded file checks are made, and no
                    // playing marks are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    // Check if file path does not exist
                                    boolean fileExists = (storageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName));
                                    if (!fileExists) {
                                        cacheService.setPinned(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file path exists
                                    boolean fileExists = (storageAvailable && isCachedFilePresent(cacheService, cacheItem.fileName));
                                    if (fileExists) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the refresh, so nothing is drawn after onStop has released
            // the services.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Only the most recent task is kept here, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources need the playlist manager to load or expand them; it decides
     * whether the refresh action is shown and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once the service binds; onCreate sets it to false and
     * refreshRecycler and audioConnection clear it after one attempt.
     */
    private boolean autoPlayFirst;

    /**
     * Wraps buildPlayIntent for a later start of AudioService, used when a download should start
     * playing once done; callers pass a fresh requestCode so each PendingIntent stays distinct
     * instead of replacing an earlier one with the same request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, serviceIntent, 0);
        return result;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and an optional title, plus a
     * PendingIntent for the playlist manager's LOAD of the saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent result = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34453_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            result.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast34453_PlaylistManager.createLoadIntent(context, "Podcast34453_playlist.json");
        // Each call takes a new request code, so this nested load PendingIntent does not overwrite
        // one made by an earlier call.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    /**
     * True only when the player is bound, a playlist exists and the player holds the same
     * playlist; the prev/next buttons and AudioServiceReceiver branch on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = ((audioService != null) && (playlist != null));
        if (result) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Builds share text as title, then album, artist and formatted date in parentheses when
     * present, then the uri, all wrapped by the listening_to string; e.g. title "Ep 1", artist
     * "Ann", no album or date gives "Ep 1 (Ann) " plus the uri.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.date;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                trackTitle = item.title;
                // The parentheses appear only when at least one of album, artist or date is
                // non-empty; the album, when present, comes first and the others follow after
                // commas.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // The stored date text goes through DateParser and is then shown as an
                            // abbreviated locale date by DateUtils.formatDateTime.
                            Date date = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(Podcast34453.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += trackArtist;
                            if (hasYear) {
                                Date date = DateParser.parse(trackYear);
                                trackTitle += ", " + DateUtils.formatDateTime(Podcast34453.this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            trackTitle += DateUtils.formatDateTime(Podcast34453.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    trackTitle += ")";
                }
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        // The listening_to format is applied in every case, including an empty description.
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int ACTION_REQ_WRITE_SETTINGS = 50;
    /**
     * Ringtone request constant and track index held across the permission dialogs, the settings
     * screen and the permission callback; -1 means no request is pending, and every exit path of
     * that flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded at creation; stays -1 if no default display was available.
     */
    private int initialRotation = -1;

    /**
     * Builds the list, restores dialog and menu state from the bundle, then either builds the
     * playlist right away or asks the playlist manager for it, and loads the banner ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the four local receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34453_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when row contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept if already set, so the accent index is computed once per instance.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a track-info fetch was under way when the activity
            // was torn down.
            showTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags restore the refresh menu: whether the spinner must start once the
            // item exists, whether the refresh item is shown at all, and whether the playlist is
            // expandable.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation does not start
        // the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading, for example after rotation, no new request is sent;
        // the broadcast from the running one will deliver the playlist.
        if (!Podcast34453_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34453_track_types, R.array.Podcast34453_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) in the normal case; when
                // an info dialog was shown or a fetch was pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);
            } else {
                // Non-expandable resources are turned into a playlist synchronously from the
                // files, titles, descriptions and types arrays, with repeat OFF and the shuffle
                // mode from getPlaybackOrder, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast34453/podcast_playlist_79";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Podcast34453_track_files,
                        R.array.Podcast34453_track_titles, R.array.Podcast34453_track_descriptions,
                        R.array.Podcast34453_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34453_Episode";
                playlist = tracksExpander.build();

                refreshRecycler();
            }
        } else {
            // On a fresh create while the manager is busy, the expandable flag is still worked out
            // so the refresh item is offered; on a recreate the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34453_track_types, R.array.Podcast34453_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast34453_PlaylistManager.isExpanding(this)) {
                // The spinner is requested only while an expand is running, not during a plain
                // load.
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; e.g. with lastBadHtml null, any
     * non-null uri counts as new, and the same uri as lastBadHtml does not.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * True only with a bound cache service and a non-empty file name whose resolved path exists;
     * null or empty names count as missing.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Creates the two managed dialogs by id; other ids go to the base class.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
                // read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a later recreate from treating the
                                // dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item;
                // removeDialog drops the cached dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills the dialog fields from the item and, for a non-empty result, the stream statistics;
     * e.g. song title "Live Set" gives the item title, two line breaks, then "Live Set".
     */
    private void setTrackInfo(AudioItem item, DownloadResult rslt) {
        String shoutcast;
        // A result equal to DownloadResult.empty() is handled like no result, so the title is the
        // item title alone and the statistics block is empty.
        if (rslt != null && rslt != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = (rslt.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + rslt.getSongTitle()) :
                    item.title);
            // Five lines of stream data: online or offline from status, current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcast = getString(rslt.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, rslt.currentListeners, rslt.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, rslt.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, rslt.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, rslt.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every track shown this way.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from loader callbacks; the work is posted to the handler, which was made on the main
     * thread when the activity was built, so dialog calls happen on the UI thread.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult rslt) {
        // Cleared before posting, so the progress dialog's cancel listener and onSaveInstanceState
        // no longer see an active fetch.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, rslt);
                    // New content starts at the top rather than at the previous track's scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs every time a managed dialog is shown: for the info dialog it fills the rows; for the
     * progress dialog it starts the fetch for pendingItem or, with no item, closes itself.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    // Each of the five sections uses the same rule: heading, divider and value are
                    // visible only when the value is non-empty, otherwise all three are GONE so no
                    // empty section takes up space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // Posting the scroll waits until the view has been laid out with the
                            // new text; scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the previous scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a page fetch through Downloader only when the uri is new to
                // isNewBadHtml; otherwise the dialog opens straight away with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener listener = new Podcast34453_DownloadListener(this, item);
                        String url = item.uri;
                        Downloader task = new Downloader(listener);
                        trackInfoLoader = task;
                        task.execute(url);
                    } else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new Podcast34453_TrackInfoCallback(this, item);
                    // Bundled assets are opened by file descriptor, with the playlist folder
                    // prefixed when set; e.g. folder "shows" and uri "ep1.mp3" open
                    // "shows/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast34453_ShowTrackInfoRunnable(Podcast34453.this, item));
                            }
                        }
                    } else {
                        // Other remote items are read by RemoteInfoTask from the item's uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, as after a restart where the fetch had already ended, the
                // progress dialog is removed and every info field is blanked.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackTitle = "";
                            trackShoutcast = "";
                            trackDescription = "";
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                        }
                    });
                }
            }
        }
    }

    /**
     * A delayed ad load also refreshes the content banner in this layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "podcast_event"; the title constant is lower-cased and given the suffix.
     */
    private static String getAnalyticsEventName() {
        String eventName = (ANALYTICS_ACTIVITY_TITLE.toLowerCase() + "_event");
        return eventName;
    }

    /**
     * If the options menu has not been built yet, the request is remembered in
     * progressStartPending and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clearing the pending flag also stops a spinner from starting after the work has already
     * finished.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Stores the request and track, then asks the user to open the system write-settings screen
     * for this package; the answer comes back in onActivityResult with code
     * ACTION_REQ_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev5592.app130677");
                        intent.setData(uri);
                        // Started for a result so onActivityResult can check canWriteSettings
                        // again and continue the ringtone flow.
                        Podcast34453.this.startActivityForResult(intent, ACTION_REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: if storage write permission is missing it asks for it, with
     * an explanation dialog when Android suggests one; if granted it maps the request to a
     * RingtoneManager type and hands off to setRingtoneFromItem.
     */
    private void requestRingtonePermissionAndSet(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Podcast34453.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast34453.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request constant doubles as the permission request
                                // code, so onRequestPermissionsResult can tell which sound type
                                // was wanted.
                                ActivityCompat.requestPermissions(Podcast34453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast34453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps request constants to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
            // to TYPE_ALARM; any other value sets nothing but still resets the pending state.
            int contentType = -1;
            switch (ringtoneType) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    contentType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    contentType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    contentType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    break;
            }
            if (contentType != -1) {
                setRingtoneFromItem(trackIndex, contentType);
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the JSON file; a track-less playlist with this screen's settings is handed over
     * first, and the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34453_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast34453/podcast_playlist_79";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34453_Episode";
        // The manager reads the playlist through this static setter, so it must be set before
        // startService.
        Podcast34453_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34453_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34453_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34453_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34453_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34453_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved JSON file if it is no older than maxAgeMillis;
     * the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.action.LOAD", null, this,
                Podcast34453_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34453_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finishes the ringtone flow after the system permission prompt; codes that are not one of the
     * three sound requests go to the base class, and the pending state is reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int contentType = -1;
        boolean used = true;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                contentType = RingtoneManager.TYPE_RINGTONE;
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                contentType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                contentType = RingtoneManager.TYPE_ALARM;
                break;
            default:
                used = false;
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (used) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, contentType);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives the localized name of a sound type for error toasts; any type other than the three
     * RingtoneManager ones throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only mounts do not count.
     */
    static private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
        return mediaMounted;
    }

    /**
     * Before Android 6.0 there is no per-app write-settings grant, so the check is simply true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    /**
     * Shuffle mode comes from the playlist first, then from the bound player, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call and swapping
     * its playlist later, restores the saved scroll position, then makes any one-time auto-play
     * attempt.
     */
    private void refreshRecycler() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast34453);
                recyclerView.setAdapter(adapter);
            } else {
                // The cast relies on this screen only ever setting a PlaylistAdapter on the list.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        playlistAdapter.setCacheStatusSource(cacheService);
                    }
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Java binds && tighter than ||, so auto-play happens when the player is
                    // stopped, or paused on a different playlist; a paused track of this playlist
                    // is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is cleared after one attempt, whether or not it was
                    // started.
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Applies a repeat mode to both the player and the playlist, stores its enum name under
     * REPEAT_MODE in a named preferences file, and shows the given text as a toast when it is
     * non-empty; a null text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = Podcast34453.this.getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the method
                // returns.
                edit.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            if (showToast != null && showToast.length() > 0) {
                // One toast is reused, so quick taps replace its text instead of stacking several
                // toasts.
                if (toast == null) {
                    toast = Toast.makeText(Podcast34453.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(showToast);
                    toast.show();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState under "listIndex", or to the top when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = Podcast34453.this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences preferences = Podcast34453.this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached, because playTrack and onStop clear the reference
     * and the layout may change.
     */
    private void setStatusText(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Same lazy lookup as the title view, for the elapsed-time text.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Each call starts a new task; onPostExecute of any of them may redraw the list.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Starts a track through AudioService: marks it current, gives the player this playlist, sends
     * PLAY with the index and any saved position, then binds if not yet bound; nothing happens
     * without a player or if the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so recyclerView must already have had its adapter set
        // by refreshRecycler.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Assign active playlist to the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, Podcast34453.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

                if (cacheService != null) {
                    int startForProgress = cacheService.getProgress(item.uri);
                    // A saved position of 0 or more is sent as SEEK_TO so playback resumes where
                    // it stopped; -1 means no position is saved.
                    if (startForProgress >= 0) {
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", startForProgress);
                    }
                }

                startService(intent);
                // Cleared so the next status update finds the title view again.
                titleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item, and a phone
     * for true ringtones, showing a toast for the first that fails; when all pass
     * SetRingtoneService is started with the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type needs phone service.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Podcast34453.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            Podcast34453.this.startService(intent);
                        } else {
                            Toast.makeText(Podcast34453.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast34453.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast34453.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast34453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast34453.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial ad; CLEAR_TOP reuses an
     * existing episode screen on the stack instead of stacking another one.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            Intent intent = new Intent(Podcast34453.this, Podcast34453_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // Assign active playlist for Podcast34453_Episode
            Podcast34453_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new ActivityLaunchAction(Podcast34453.this, intent));
        }
    }

    /**
     * Builds a row's context menu: each entry's item id is the row position and its group id is
     * the action, which onContextItemSelected decodes; entries depend on the item's cache state
     * and on whether it is the player's current track.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (cacheService != null) {
                    // Remote items that are not local files and not yet downloaded get download,
                    // cancel, stream and playback entries; everything else gets play, pause, stop,
                    // rewind and delete.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                        if (downloadEnabled) {
                            AudioCacheService service = cacheService;
                            String fromUri = item.uri;
                            CacheItem.CacheState status;
                            boolean enabled = false;
                            // Download entries are offered unless the item is already queued,
                            // downloading, downloaded or playing.
                            if (service != null &&
                                    ((status = service.getState(fromUri)) != CacheItem.CacheState.QUEUED &&
                                            status != CacheItem.CacheState.DOWNLOADING &&
                                            status != CacheItem.CacheState.DOWNLOADED &&
                                            status != CacheItem.CacheState.PLAYING)) {
                                enabled = true;
                            }

                            if (enabled) {
                                // Download and play option
                                if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(MENU_GROUP_ACTION_DOWNLOAD_AND_PLAY, position, MENU_ID_NONE,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(MENU_GROUP_ACTION_DOWNLOAD_ONLY, position, MENU_ID_NONE, R.string.audio_context_menu_download);
                            }
                        }

                        String fromUri = item.uri;
                        // Cancel is offered only while a download is actually running.
                        boolean downloading = (cacheService != null &&
                                cacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING);
                        if (downloading) {
                            menu.add(MENU_GROUP_ACTION_DOWNLOAD_TO_CANCEL, position, MENU_ID_NONE, R.string.audio_context_menu_cancel_download);
                        }

                        AudioCacheService service = cacheService;
                        CacheItem.CacheState status;
                        boolean enabled = false;
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (service != null &&
                                ((status = service.getState(fromUri)) != CacheItem.CacheState.STREAMING &&
                                        status != CacheItem.CacheState.DOWNLOADING &&
                                        status != CacheItem.CacheState.DOWNLOADED &&
                                        status != CacheItem.CacheState.PLAYING)) {
                            enabled = true;
                        }
                        if (enabled) {
                            // Stream option
                            menu.add(MENU_GROUP_ACTION_STREAM, position, MENU_ID_NONE, R.string.audio_context_menu_stream);
                        }

                        // Show pause or stop if something playing
                        boolean firstAllowed = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(position));
                        if (firstAllowed && audioService.isPlaying()) {
                            menu.add(MENU_GROUP_ACTION_PAUSE, position, MENU_ID_NONE, R.string.audio_context_menu_pause);
                        }
                        if (firstAllowed && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(MENU_GROUP_ACTION_STOP, position, MENU_ID_NONE, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_ACTION_REWIND, position, MENU_ID_NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // Rewind option
                            int seekPosition = cacheService.getProgress(item.uri);
                            if (seekPosition > 0) {
                                menu.add(MENU_GROUP_ACTION_REWIND, position, MENU_ID_NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Play or rewind
                        boolean firstAllowed = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(position));
                        // The playlist's own playback state is used here; syncPlaylistWithService
                        // copies it from the player.
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        if (!firstAllowed || playerState != AudioService.PlaybackState.Playing) {
                            menu.add(MENU_GROUP_ACTION_PLAY, position, MENU_ID_NONE, R.string.audio_context_menu_play);
                        }
                        if (firstAllowed) {
                            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                                menu.add(MENU_GROUP_ACTION_PAUSE, position, MENU_ID_NONE, R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.PlaybackState.Stopped) {
                                menu.add(MENU_GROUP_ACTION_STOP, position, MENU_ID_NONE, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_ACTION_REWIND, position, MENU_ID_NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // Rewind option
                            int seekPosition = cacheService.getProgress(item.uri);
                            if (seekPosition > 0) {
                                menu.add(MENU_GROUP_ACTION_REWIND, position, MENU_ID_NONE, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete is offered only for items with a downloaded file.
                        if (item != null && cacheService.isDownloaded(item.uri)) {
                            menu.add(MENU_GROUP_ACTION_DISK, position, MENU_ID_NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_ACTION_SHARE, position, MENU_ID_NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice: the item id is the row position set in
     * onCreateItemContextMenu, and id -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info action is handled before the switch: it sets pendingItem and opens the progress
        // dialog, whose onPrepareDialog starts the fetch.
        if (groupId == MENU_GROUP_ACTION_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            case MENU_GROUP_ACTION_SET_RINGTONE:
                // Each sound type first needs the write-settings grant, then storage permission;
                // when the grant is missing the settings step runs first and onActivityResult
                // resumes with the storage step.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_ACTION_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ACTION_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ACTION_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildTrackDescription(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps this play PendingIntent from
                        // replacing one made for another download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise an explicit DOWNLOAD intent carries the uri, the
                                // autoplay flag and the play PendingIntent.
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_ACTION_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same split as download-and-play, but without autoplay and without a play
                        // intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case MENU_GROUP_ACTION_DOWNLOAD_TO_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack; whether the player streams or reads a
            // cached file is decided outside this method.
            case MENU_GROUP_ACTION_STREAM:
            case MENU_GROUP_ACTION_PLAY:
                playTrack(position);
                logPlay = true;
                break;
            case MENU_GROUP_ACTION_PAUSE:
                // Pause and stop apply only to the player's current track of this playlist; the
                // service is marked active with player type 2 before the action is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_ACTION_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing track the player seeks to 0 and the saved position is cleared; for
            // any other track only the saved position is reset, when the cache is bound; the list
            // is redrawn when either happened.
            case MENU_GROUP_ACTION_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_ACTION_DISK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Plays started from the menu are logged as a "Podcast"/"Play" analytics event.
        if (logPlay) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast34453");
        }
        return true;
    }

    /**
     * The refresh menu item while it exists; null when the menu was built without it, which makes
     * start and stop of the spinner fall back to the pending flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
     * true.
     */
    private boolean refreshNeeded;
    /**
     * Spinner start asked for before the menu existed; saved in the bundle and used by
     * onCreateOptionsMenu.
     */
    private boolean progressStartPending;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh by their flags, and starts a
     * pending spinner now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored only when needed, so a later startRefreshProgress can expand
        // it directly.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Shows "go to current track" only when the player holds this playlist and the playlist has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistReady = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaylistReady && currentTrack != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles the options menu; anything not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String trackTitle = "";
                // With an active player the share text is its now-playing text, unless that is the
                // no_track text, followed by the current item's uri.
                if (audioService != null && audioService.isActive()) {
                    // Use actual track details
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Use current track (if any)
                    int position = playlist.getCurrentIndex();
                    // RecyclerView.NO_POSITION is -1, so this is the same "no current track" test
                    // as elsewhere.
                    if (position != RecyclerView.NO_POSITION) {
                        AudioItem track = playlist.getCurrentItem();
                        trackTitle = buildTrackDescription(track);
                    }
                }
                // With nothing to describe, the text becomes listening_to with the app name.
                if (trackTitle.length() == 0) {
                    // Use app name instead
                    trackTitle = AppUtils.getAppName(this, themeIndex);
                    trackTitle = getString(R.string.listening_to, trackTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast34453.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Repeat items apply without a toast and count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle items change only the playlist's field and leave handled false, so the
            // base class also receives them.
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // Opens the episode screen for the playing track; if the player does not hold this
            // playlist or there is no current track, a toast says so.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistReady = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaylistReady && currentTrack != -1) {
                        intent = new Intent(Podcast34453.this, Podcast34453_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast34453_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved before the rebuild so the list can return to it, then the
            // expand starts and the refresh is logged.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34453");
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(Podcast34453.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog and menu state under the keys onCreate reads; the scroll offset is taken
     * from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast34453_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * For expandable playlists the manager's saved status decides the refresh: EXPANDED runs a new
     * expand, SAVED loads the file with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast34453_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player and the cache, and registers the cache, player, ringtone and playlist
     * receivers; each step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so a change made in the preferences
        // screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind so playlist and current playback position can be retrieved
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound so it keeps running after unbinding;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast34453_cache.dat");
            }
        }
        // All receivers use LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position every time the screen leaves the foreground and clears the
     * config-change flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.configChanging = false;
    }

    /**
     * Called only while the activity is being recreated for a configuration change, so the flag
     * marks that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart set up, in order: save the playlist if the manager is idle,
     * cancel the sync task, unbind the player, detach the cache from the adapter, ask for a cache
     * save, unbind the cache, unregister the receivers and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast34453_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheStatusSource(null);
        }
        // The save request must come before cacheService is set to null further down.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;

        // Cancel refresh animation
        stopRefreshProgress();
    }

    /**
     * Hands the playlist to the manager through its static slot, then sends SAVE with the JSON
     * file name; the manager reads that slot when it saves.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.action.SAVE", null, this,
                Podcast34453_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34453_playlist.json");
        Podcast34453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops any track-info loader and drops the references, so a late loader callback finds no
     * pending item.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the player buttons; play, pause and stop need a bound player, while prev and next
     * move only the list selection when the player holds another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent;
                        intent = new Intent(audioService.getPlayAction(), null, Podcast34453.this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast34453");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast34453.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast34453.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev: {
                    // When this playlist is playing, the player skips back; otherwise only the
                    // list's selection moves.
                    boolean playingPlaylist = isPlayingPlaylist();
                    if (playingPlaylist) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast34453.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast34453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    boolean playingPlaylist = isPlayingPlaylist();
                    if (playingPlaylist) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast34453.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast34453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Toggles shuffle between SEQUENTIAL and SHUFFLE from the current order, stores it
                // on the playlist when there is one, and reports it in the shared toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode order = getPlaybackOrder();
                    String message;
                    if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                        order = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        order = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) playlist.shuffleMode = order;
                    if (toast == null) {
                        toast = Toast.makeText(Podcast34453.this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(message);
                    toast.show();
                    break;
                }
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                // playlist the cycle starts from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Parent navigation is allowed when the shared checker accepts the "material" key for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A colour of -1 means none was found, so the previous swatch colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.swatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * On return from the write-settings screen the ringtone flow resumes if the grant now exists
     * and a request is pending; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTION_REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These values serve both as permission request codes and as the keys mapped to
     * RingtoneManager types.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Player reference set by audioConnection; audioBound tracks the live connection and
     * audioBindRequested a bind not yet answered, and onStop unbinds if either is set.
     */
    AudioService audioService;
    boolean audioBound = false;
    boolean audioBindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast shared by shuffle and repeat messages.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;

    /**
     * Cache reference set by cacheConnection and set to null again in onStop; the two flags play
     * the same roles as for the player.
     */
    AudioCacheService cacheService;
    boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Receivers live from onStart to onStop; a null field means not registered.
     */
    AudioCacheServiceReceiver cacheReceiver;

    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;
    AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reacts to cache broadcasts by redrawing rows, announcing deletions of this playlist's files,
     * resyncing after a cache file loads, or showing error text.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws every row, since the changed uri is not looked up.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(fromUri);
                        if (position != -1) {
                            String message = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast34453.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only loads of the two cache files this screen selects start a new sync and
                // redraw; other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast34453_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // Errors with empty text are not shown.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast34453.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
     * is synced with the player, a failed load falls back to expanding, and an expand error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the player should take the new list
                // if it has no playlist or holds the old one.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat always resets to OFF on a new list, while shuffle keeps the previous
                // order from getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();
                Playlist loaded = Podcast34453_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;
                    syncPlaylistWithService(playlist);
                    refreshRecycler();

                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu updates the "go to current track" item for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleOrder = getPlaybackOrder();
                Playlist expanded = Podcast34453_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;
                    syncPlaylistWithService(playlist);
                    refreshRecycler();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast34453.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Group ids for context-menu entries; each action needs its own value because
     * onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_ACTION_SET_RINGTONE = 1;
    private static final int MENU_GROUP_ACTION_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_ACTION_SET_ALARM = 3;

    private static final int MENU_GROUP_ACTION_SHARE = 4;
    private static final int MENU_GROUP_ACTION_INFO = 6;

    private static final int MENU_GROUP_ACTION_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ACTION_DOWNLOAD_TO_CANCEL = 13;
    private static final int MENU_GROUP_ACTION_STREAM = 14;
    private static final int MENU_GROUP_ACTION_DISK = 19;

    private static final int MENU_GROUP_ACTION_PLAY = 15;
    private static final int MENU_GROUP_ACTION_PAUSE = 16;
    private static final int MENU_GROUP_ACTION_STOP = 17;
    private static final int MENU_GROUP_ACTION_REWIND = 18;

    private static final int MENU_ID_NONE = Menu.NONE;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    boolean configChanging;

    /**
     * Gate the set-ringtone, notification and alarm menu actions; while false those actions do
     * nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time text between visible and invisible, making it blink; nothing
     * changes while that view is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so it posts to the main thread; used to move
     * loader results onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask activeItemSource;

    /**
     * Hands a new playlist to the player while keeping the player's current track selected in it,
     * and copies the player's state into it; if the player holds an unrelated playlist the method
     * returns without changing anything.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // An unrelated playlist in the player is left in place: this early return
                        // also skips setPlaylist below.
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the player's own index is -1 or no longer points at its current item,
                    // that item is looked up in the new list, first as the same item and then by
                    // uri; e.g. a re-expanded list holding the same episode at a new index still
                    // finds it by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so context menus built from playlist.playbackState match the player.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Connects to AudioService and keeps a direct reference to it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, which gives a direct object
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Assign our playlist to the audio service
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one takes this screen's list; if it
                // already holds the same playlist, the screen adopts the player's instance so both
                // see one current index.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = null;
                    if (adapter != null) {
                        playlistAdapter = (PlaylistAdapter) adapter;
                    }
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }
                // The cache is resynced now that the player's current item and state are known.
                startCacheSync();

                // As in refreshRecycler, auto-play only starts when the service is stopped or
                // paused on another playlist. Both paths reset the auto-play flags so a track is
                // started at most once per launch.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // The menu is rebuilt because "go to current track" depends on the player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and keeps a direct reference to the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file and loads this screen's cache file, marks the player
        // active if it holds this playlist, then gives the adapter the cache for its row states
        // and starts a sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // These two calls match the ones in onStart, so a new connection and a re-started
            // bound service read the same cache files.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast34453_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = null;
            if (adapter != null) {
                playlistAdapter = (PlaylistAdapter) adapter;
            }
            if (playlistAdapter != null) {
                playlistAdapter.setCacheStatusSource(cacheService);
            }
            startCacheSync();
        }

        // On an unexpected disconnect, rows stop reading cache state until the service connects
        // again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeItemSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Updates the seek bar and time text from the player and reposts itself every 1000 ms while
     * playing; a position of -1 shows "0:00", and nothing happens without a player or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast34453.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies player broadcasts only when the player holds this screen's playlist; others are
     * ignored by the early return.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, putting the bar at the start.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // Player error text replaces the title text and is kept in statusText.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
