/*
 * Shows a podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * cancel, rewind, delete, share and inspect tracks, and set them as ringtone, notification or
 * alarm sounds. The activity binds to AudioService for playback and AudioCacheService for download
 * state, and hears back from both services, from Podcast34602_PlaylistManager and from
 * SetRingtoneService through LocalBroadcastManager receivers; onStart binds and registers, and
 * onStop unbinds and unregisters. The playlist is either built at once from resource arrays or,
 * when expandable, loaded from or expanded into a JSON file by the playlist manager service, whose
 * broadcasts replace the playlist field and rebuild the adapter. CacheSyncTask reconciles each
 * item's cache record with files on disk and with the player's current track. Track details come
 * from background tasks whose results reach a dialog through showTrackInfo.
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
 * Acts as its own click, row-click and context-menu listener, so setupList hands this instance to
 * the adapter for all three roles. Play, pause, stop, next and previous are sent to AudioService
 * as Intents through startService, while playlist hand-off, activation, seeking and repeat mode
 * use direct calls on the bound service object. Most service calls are guarded by null checks
 * because either service may be unbound at any moment between onStart and onStop.
 */
public class Podcast34602 extends MivorioActivity

    implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener
{
    /**
     * Static, so the value is shared by every instance of the activity; when false,
     * onCreateItemContextMenu leaves out the download-and-play and download entries (groups 11 and
     * 12) even for tracks not yet downloaded.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Static helper consulted by isParentReachable with the key material.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Created and registered in onStart and unregistered and set back to null in onStop, so a null
     * value means the receiver is not registered and onStart registers a new one; the three
     * receivers below follow the same rule.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. The playlist is then
     * produced by the playlist manager service from the saved JSON file or by expansion, instead
     * of being built directly in onCreate. The flag is saved with the instance state and also
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Starts at -1 so onCreate fills it once from AppUtils.getAccentColor; the value is later
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultTitleResId = -1;
    /**
     * Last text put into the track title view by setTrackTitle; saved under StatusText so onCreate
     * can show the same text after recreation.
     */
    private String statusText;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Requests playback of track 0 once the player is bound; onCreate resets it to false, and
     * setupList and the player connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack launch extra, -1 when absent. setupList and the
     * player connection each consume it once the player is bound, playing it only if the service
     * is in a state that allows replacing what it holds.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Reference to the refresh action kept from onCreateOptionsMenu so progress can be shown and
     * hidden on it; null before the menu is built and when needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu shows it once the item is found. Saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;

    /**
     * Bound cache service; set on connect and cleared in onStop, so every use checks for null
     * first.
     */
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBinding is raised before bindService and audioCacheBound on connect; onStart binds
     * only when both are false and onStop unbinds when either is true, which keeps the connection
     * from being bound twice or unbound when never bound.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Set to null on cache service disconnect and then handed to the adapter, which clears the
     * adapter's cache status source.
     */
    private CacheStatusSource cachedItems;
    /**
     * Latest cache sync task; onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    // variables and methods for updating track information view
    boolean showingTrackInfo;
    /**
     * Text fields of the track info dialog (id 2), filled by showTrackInfo, read by
     * onPrepareDialog, and saved and restored with the instance state so the dialog can be
     * refilled after recreation; showingTrackInfo tells whether that dialog is open.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's ScrollView; onSaveInstanceState reads it from the
     * view and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The running track info fetch; cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed, and set to null by showTrackInfo when the fetch reports back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write is seen by any thread that reads it. Holds the uri whose asset lookup
     * failed in onPrepareDialog; isNewHtml compares against it, and it is saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. Saved as a Parcelable
     * under GettingTrackInfo, and onCreate treats its presence as track info being restored, which
     * changes the playlist load age to 0.
     */
    AudioItem pendingTrack;

    /**
     * Sound request type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for the
     * write-settings screen or the storage permission answer; -1 means nothing pending. Both are
     * reset when the user declines, a permission result arrives or the sound has been handed on.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate the context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag is false,
     * choosing that group does nothing.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    private boolean shareEnabled = true;

    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for shuffle and repeat messages, so quick repeated presses replace the
     * shown text instead of queueing new toasts.
     */
    private Toast toast = null;

    private int lastShownPosition = -536870913;
    private int lastShownDuration = -536870913;

    /**
     * playerServiceBinding is raised before each bindService and playerServiceBound on connect;
     * onStart binds only when both are false and onStop unbinds when either is true, so playTrack
     * and onStart do not stack bindings.
     */
    private boolean playerServiceBound = false;
    private boolean playerServiceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructs the activity; showTrackInfo and onPrepareDialog use it
     * to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;
    private AudioService audioService;

    /**
     * Each tick flips currentTimeView between visible and invisible and toggles timeBlinkOn, so
     * the elapsed-time text blinks at the timer's rate; nothing happens while the view has not
     * been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the elapsed-time text, then reposts itself
     * on the seek bar 1000 ms later only while the service reports playing, so the loop ends by
     * itself when playback stops. For example a position of 65000 goes to seekBar.setProgress and
     * to TimeFormatter.formatMillis.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // add an event to the status bar menu
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                        String title, int requestCode) {
        // Wraps the play intent in a service PendingIntent with flags 0. Android returns an
        // existing PendingIntent when request code and intent match, extras ignored, so callers
        // pass a fresh RequestCodes.next() value to keep each download-and-play request separate.
        Intent intent = createPlayIntent(context, playlist, index, title);

        PendingIntent pendingIntent = PendingIntent.getService(context,
                requestCode, intent, 0);

        return pendingIntent;
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
                                                  String title) {
        // Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
        // playlist id when a playlist is given, the playlist manager's key prefix and the title
        // only when it is non-empty.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34602_PlaylistManager.getKeyPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // Embeds a second PendingIntent that sends a LOAD of Podcast34602_playlist.json to the
        // playlist manager, placed under PLAYLIST_LOAD_INTENT for whoever receives the play
        // intent.
        Intent loadIntent = Podcast34602_PlaylistManager.createLoadIntent(context, "Podcast34602_playlist.json");
        // A new request code per call keeps load PendingIntents from separate calls distinct.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share sentence for one track: its title, then in brackets whichever of artist,
     * album and formatted publication date exist, then a space and the uri. Without a title it
     * uses the uri alone, and a null item gives an empty title; the text is always wrapped in the
     * listening_to string. Example: title Ep1, album A, a date and no artist gives Ep1 (A, date)
     * followed by a space and the uri.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Brackets are opened only when at least one part exists, so a bare title gets no
                // empty brackets.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = name + " (";
                    Date date;
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            text = text + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    name = text + ")";
                }
                // name always has at least one character here, so the title and uri are always
                // separated by one space.
                title = (name.length() > 0 ? name + " " : name) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // Returned through getString with title as the format argument, even when title is empty.
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once so onStart and onStop register and unregister receivers on the same
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34602_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The field starts at -1, so this runs only for a new instance.
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog fields, status text and refresh flags. A saved pendingTrack means a
        // track info fetch was under way, and that also counts as restoring track info for the
        // playlist load age chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading, choose between the expandable path,
        // which asks the manager for the saved JSON playlist, and building the playlist directly
        // from resources. While it is loading, its later broadcast supplies the playlist instead,
        // and only a fresh start recomputes the expandable flags.
        if (!Podcast34602_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34602_track_types,
                    R.array.Podcast34602_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Asks the manager for the saved playlist with a maximum age of 86400000 ms, which
                // is 24 hours, on a normal start, or 0 when the track info dialog is open or being
                // restored. PlaylistManagerReceiver reacts to what the manager broadcasts
                // afterwards.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist in place from the files, titles, descriptions and types
                // arrays, with the same name, manual source, repeat off and detail activity that
                // expandPlaylist uses, so either path yields a playlist described the same way.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast34602/podcast_playlist_114";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Podcast34602_track_files,
                        R.array.Podcast34602_track_titles,
                        R.array.Podcast34602_track_descriptions,
                        R.array.Podcast34602_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                // getPlaybackOrder falls back to the service's mode and then SEQUENTIAL, since the
                // playlist field is not set yet at this point.
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34602_Episode";
                playlist = tracks.build();
                // setupList creates the adapter, restores the saved scroll position and may start
                // a pending auto-play track.
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34602_track_types,
                        R.array.Podcast34602_track_files);
            }
            // The options menu is not built yet, so showRefreshProgress can only record
            // progressActive; onCreateOptionsMenu later shows the progress on the refresh item.
            if (Podcast34602_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume while
        // this activity is in front.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cast without a check because WINDOW_SERVICE yields a WindowManager.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses a group id as its action code and
     * the row position as its item id, and onContextItemSelected reads both back. Which entries
     * appear depends on whether the track still needs downloading, its cache state, and whether it
     * is the current track of the service's copy of this playlist. Without a bound cache service
     * the share entry is the only one that can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // A remote, non-local track that the cache has not downloaded takes the download
                // branch; local files and downloaded tracks take the playback branch.
                boolean downloadPending = item != null &&
                        item.isRemote() &&
                        !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri);

                // Only used by the playback branch; the download branch works it out again below.
                boolean currentTrack = !downloadPending &&
                        ((audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                playlist.isCurrentIndex(position));

                // The row position serves as the item id, which onContextItemSelected treats as
                // the playlist index.
                if (downloadPending) {
                    // position can be used here because it will be the same as itemId

                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing; download-and-play is further held back while it
                        // is streaming.
                        boolean canDownload = audioCacheService != null &&
                                (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel (group 13) appears only while the cache service reports the item
                    // downloading.
                    boolean downloading = audioCacheService != null &&
                            audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;

                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream (group 14) appears unless the item is already streaming, downloading,
                    // downloaded or playing; a queued item can still be streamed.
                    boolean canStream = audioCacheService != null &&
                            (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    currentTrack = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(position);

                    // Pause (16) needs the service to be playing this row. Stop (17) also accepts
                    // paused, and rewind (18) then needs a service position above 0.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a row that is not the current track, rewind depends on the progress
                        // the cache service saved for the uri.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Here the playlist's own playbackState decides, rather than the service's
                    // isPlaying and isPaused.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // menu items for when track is stopped
                    if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        // Play (15) is offered unless this row is current and playing; pause while
                        // playing or preparing, and stop whenever the current row is not stopped.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // song is current but not playing and not stopped
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete (19) appears only for files the cache service reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) is added for any valid row, whatever the cache service state.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in the row menu: the group id selects the action and the item id is
     * the playlist index. Unknown groups and an item id of -1 go to the superclass. Handled groups
     * return true even when their conditions fail and nothing is done, and groups that start or
     * schedule playback also send a Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        String message;
        Intent intent = null;
        boolean played = false;

        if (playlistIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the track as ringtone, notification or alarm sound.
                    // Writing system settings needs the separate write-settings grant, so without
                    // it the user is first sent to the settings screen and the request continues
                    // in onActivityResult.
                    if (ringtonePermissionPending) {
                        if (Podcast34602.this.canWriteSettings()) {
                            setRingtoneWithPermission(1, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(1, playlistIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationPermissionPending) {
                        if (Podcast34602.this.canWriteSettings()) {
                            Podcast34602.this.setRingtoneWithPermission(2, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(2, playlistIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmPermissionPending) {
                        if (Podcast34602.this.canWriteSettings()) {
                            Podcast34602.this.setRingtoneWithPermission(3, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(3, playlistIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(playlistIndex);
                            if (track != null) {
                                String trackInfo = describeTrack(track);
                                // describeTrack wraps its text in listening_to, so this fallback
                                // to the app name covers only an empty result.
                                if (trackInfo.length() == 0) {
                                    final String title = AppUtils.getAppName(this, defaultTitleResId);
                                    trackInfo = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        trackInfo);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the track and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch, which ends in showTrackInfo replacing it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // download current track and play it when downloaded
                            int downloadReqId = RequestCodes.next();
                            // The request code is new for each download, so each autoplay
                            // PendingIntent stays separate from earlier ones.
                            PendingIntent playIntent =
                                    createPlayPendingIntent(this, playlist,
                                            playlistIndex, track.title, downloadReqId);
                            if (playIntent != null) {
                                // With the cache service bound the download is a direct call;
                                // otherwise a DOWNLOAD intent starts the service and carries the
                                // uri, the autoplay flag and the PendingIntent under
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(intent);
                                }
                                // Counted as a play for analytics even though playback waits for
                                // the download to complete.
                                played = true;
                            } else {
                                message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);

                                startService(intent);
                            }

                        }
                    }
                    break;
                }
                case 13:
                    // Cancelling works only through the bound cache service; when it is unbound
                    // nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrack, which sends PLAY with any saved
                    // progress as seek position.
                    playTrack(playlistIndex);
                    played = true;
                    break;
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);

                        // Pause and stop act only on the service's current track of this playlist;
                        // for another row nothing is sent, and true is still returned after the
                        // switch.
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);

                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);
                        boolean rewound = false;
                        // Rewinding the current track seeks the player to 0 and clears the saved
                        // progress; for any other row only the saved progress is cleared, which
                        // needs the cache service.
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                                rewound = true;
                            }
                        }
                        // Rows are redrawn so their display reflects the cleared progress.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // With the service unbound, a DELETE intent starts the cache
                                // service with the uri instead.
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                // Set the options for the operation
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // The event uses fixed category, action and label strings.
            if (played) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34602");
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Receives the end of a track info fetch. It drops the task and pending item at once, then
     * posts the dialog work to the handler: remove progress dialog 3, build the title and stream
     * text, reset artist, album and year, copy the description, scroll to the top and show dialog
     * 2. For a non-empty stream result the title gets the song title after two line separators,
     * and the stream text lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Compared by reference with DownloadResult.empty(); only a result that is not
                    // that object is read as stream data.
                    if (result != null && result != DownloadResult.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // we have shoutcast information
                        int stringResourceId = result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // A status of 0 selects the offline text and any other value the online
                        // text.
                        String statusString = getString(stringResourceId);
                        shoutcastInfo = statusString;

                        shoutcastInfo += separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo +=  separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) ;
                        shoutcastInfo +=  separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Empty for non-stream results, which makes onPrepareDialog hide the stream
                    // section.
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Any previous scroll offset is discarded so new content starts at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the dialog's views.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml, which a failed track-info fetch
     * sets. A repeated request for a uri recorded there shows an empty result instead of fetching
     * again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name. CacheSyncTask calls it from its background thread, and
     * the field is read once into a local, so onStop setting it to null cannot hit between the
     * check and the use.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the pending type and index, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, whose return is handled in onActivityResult;
     * Cancel, back or any other button clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int playlistIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or
     * touching outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog =  builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second step of setting a sound, needing WRITE_EXTERNAL_STORAGE at runtime. Without it, the
     * permission is requested with the type as request code, after a rationale dialog when Android
     * asks for one, and the pending fields stay set for onRequestPermissionsResult. With it,
     * setAsRingtone runs with the matching RingtoneManager type and the pending fields are
     * cleared.
     */
    private void setRingtoneWithPermission(final int type, final int playlistIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show explanation: OK and Cancel options
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest was set on entry to this
                                        // method, so the request code is the type 1, 2 or 3 that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast34602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Types other than 1 to 3 do nothing except clear the pending fields.
        switch (type) {
            case 1:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 are the types sent from setRingtoneWithPermission, and each maps to
     * its RingtoneManager type using pendingTrackIndex. Pending fields are cleared after any code,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The grant is read from
     * canWriteSettings rather than resultCode; if granted and a request is pending, it continues
     * into the storage permission step, otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, set repeat to off, keep the previous shuffle mode, align its current index with
     * the service and rebuild the list; LOADED also saves it again and EXPANDED also hides the
     * refresh progress. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;

            if ("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before the field is replaced: true when the
                // service has no playlist or holds the same logical one.
                samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before the field is replaced, so the shuffle mode carries over from the old
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast34602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Nothing changes when the manager has no current playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupList();
                    // Writes the loaded playlist back through the manager, which also publishes it
                    // as the manager's current playlist.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays and the
                // refresh progress is shown.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast34602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved ok
            } else if ("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Makes a freshly built playlist object continue where the service is, then gives it to the
     * service with player type 2. When the service holds a different logical playlist it returns
     * early and the service keeps its own. Otherwise the service's current index is copied,
     * re-derived from the service's current item when that index is -1 or points at another item,
     * and the playback state is copied.
     */
    private void syncWithServicePlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares against the playlist field, which the broadcast handler has just set to
                // currentPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // Example: the service index is 3 but item 3 is no longer its current item;
                    // indexOf then finds the item at, say, 5, or indexOfUri matches by uri, and 5
                    // becomes the new current index.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // new object so copy current index
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = currentPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                // try to get a track based on the uri
                                servicePlaylistIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, so the new playlist keeps its own current
                    // index when the track is not found.
                    if (currentPlaylist.isValidIndex(servicePlaylistIndex)) {
                        currentPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copied even when the playlists already match, so rows show the service's state.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saving and writes it to the title view, looking the view up only when
     * no reference is held.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            View v = findViewById(R.id.track_title);
            trackTitleView = (TextView)v;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the index current, then, only when the adapter has that item and the player is bound,
     * hands over the playlist, activates the service and sends PLAY with the index. When the cache
     * service has saved progress of 0 or more for the uri it goes along as SEEK_TO. If the player
     * is not bound yet, the same PLAY intent is used for binding.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is read from the adapter rather than the playlist; with no adapter nothing
        // plays, even though the current index has already moved.
        AudioItem track = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
            // Set the options for the operation
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlistIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(track.uri);
                // A progress of 0 is also sent, so playback starts from the beginning explicitly.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Only binds when not bound yet; playerServiceBinding is raised so onStop unbinds even
            // if the connection has not arrived.
            if (!playerServiceBound) {
                playerServiceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, takes the service from the binder's reference. A service with no playlist, or an
     * empty one, receives this playlist; one holding the same logical playlist has its object
     * adopted by the activity and the adapter, so both share the same current index and state. A
     * different playlist is left alone. A cache sync then starts, and pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // binder.serviceReference.get() can yield null, which the check below covers before
            // any playlist work.
            audioService = (AudioService) binder.serviceReference.get();
            playerServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist originalPlaylist = playlist;
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // we have not yet started playing; just set the playlist
                    audioService.setPlaylist(originalPlaylist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (originalPlaylist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play replaces playback only when the service is stopped or paused on
                // another playlist. Example: pendingAutoPlayTrack 2 with the service paused on
                // this playlist is dropped without playing, leaving the paused track in place.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    // Cleared whether or not it played, so a later reconnect does not start it.
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Refreshes the menu because the go-to-current-track item depends on the bound
            // service.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            playerServiceBound = false;
        }
    };

    /**
     * True when the bound service holds the same logical playlist as the one shown; it says
     * nothing about whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ignores every broadcast while the service holds another playlist or is unbound.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * puts the message in the track title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            int seekPosition;
            String streamUrl;

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The position update needs a seek bar reference; without one the broadcast
                // changes nothing.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        View v = findViewById(R.id.time_current);
                        currentTimeView = (TextView)v;
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                streamUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (streamUrl != null) {
                    setTrackTitle(streamUrl);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast
     * only for a uri in this playlist, LOADED for either of the two cache file names starts a new
     * sync and redraws, and ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName;
            String sourceUri;
            String streamUrl;
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // update the display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                sourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(sourceUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                sourceUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(sourceUri) != -1) {
                        Toast.makeText(Podcast34602.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG). show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // we now have the cached item information;
                // update the view
                fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Accepts both the shared audio_cache.dat and this podcast's cache file, the two
                // names given to the service in onStart and on connect.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast34602_cache.dat"))) {
                    // sync the cached status of the playlist items
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update the view
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                streamUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (streamUrl != null && streamUrl.length() > 0) {
                    Toast.makeText(Podcast34602.this, streamUrl,
                            Toast.LENGTH_LONG). show();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches are empty,
     * so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else {
                if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {

                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives a
     * track, the track is not a live stream and, for the ringtone type only, that the device has
     * phone service; each failure shows a toast, several naming the sound type. Otherwise the
     * track, the playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsRingtone(int playlistIndex, int type) {
        String message;
        if (isExternalStorageMounted()) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(playlistIndex)) {
                    track = playlist.getItem(playlistIndex);
                }
                if (track != null) {
                    // Live streams are refused before any service is started.
                    if (track.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(Podcast34602.this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without phone
                    // service.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast34602.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Podcast34602.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    Podcast34602.this.startService(intent);
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Podcast34602.this, message,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(Podcast34602.this, message,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(Podcast34602.this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and setAsRingtone passes only those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringResourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResourceId);
    }

    /**
     * Keeps share pinned as an action with its icon when enabled, otherwise removes it. The
     * refresh item stays only when needRefresh is set; its reference is kept for progress display,
     * and progress asked for before the menu existed is shown now. The superclass overload with
     * the inflater finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Expandable playlists keep the refresh action; others lose it and refreshMenuItem is
        // cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Handles the toolbar items. Share, refresh and go-to-current-track are handled here; shuffle
     * changes the playlist and still passes to the superclass, and repeat modes return at once
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                final String title;
                String shareText = "";
                // While the service is active, share text uses its now-playing text unless it
                // equals the no_track string, followed by a space and the current item's uri;
                // otherwise it describes the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        shareText = describeTrack(track);
                    }
                }
                // Empty text falls back to listening_to with the app name, so the share intent
                // never carries empty text.
                if (shareText.length() == 0) {
                    title = AppUtils.getAppName(this, defaultTitleResId);
                    shareText = getString(R.string.listening_to, title);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(intent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, since setupList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34602");
                break;
            case R.id.goto_current_track: {
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index; the playlist is published through setCurrentPlaylist before
                // starting.
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    trackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast34602_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast34602_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        // This break leaves the switch and skips the no-current-track toast.
                        break;
                    }

                }
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle changes only the local playlist's mode; the superclass then handles the
                // item as well.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off:
                // With a playlist, repeat goes through setRepeatMode with no message, so no toast
                // appears; without one, the superclass handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Shows go-to-current-track only when the bound service holds this playlist and the playlist
     * has a current index; every call recomputes it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                int trackIndex = playlist.getCurrentIndex();
                if (samePlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //  The activity is about to become visible.
    @Override
    public void onStart()
    {
        // Binds AudioService with a START intent and player type 2, and both starts and binds
        // AudioCacheService; a started service keeps running after unbinding, so the cache
        // outlives the activity's stop. Each binding happens only when neither bound nor binding.
        // Then the four local receivers are registered, each only if not registered yet.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerServiceBound && !playerServiceBinding) {
            playerServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT, using the
        // application context for the intent.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // we are still bound
            if (audioCacheBound && audioCacheService != null) {
                // Already bound: the cache service is told again which cache file to use and to
                // load this podcast's cache file through loadCacheFileIfNotMarked.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast34602_cache.dat");
            }
        }

        // Filters include CATEGORY_DEFAULT, so the service broadcasts must carry it to match.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            // Creates an intent filter for incoming broadcast Intents
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Creates an intent filter for incoming broadcast Intents
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    //  The activity is no longer visible.
    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
        // sync, unbinds both services, asks the cache to save, unregisters all four receivers,
        // drops cached views and hides refresh progress.
        super.onStop();
        if (playlistExpandable && !Podcast34602_PlaylistManager.isSaving(this)) {
            // save the current playlist
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while binding is still in progress, since bindService was already called.
        if (playerServiceBound || playerServiceBinding) {
            unbindService(playerConnection);
            playerServiceBound = false;
            playerServiceBinding = false;
        }

        // The adapter loses its cache source before the cache service is unbound, so rows stop
        // reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Runs before the unbind so the still-bound service reference can be passed.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * On connect, selects the cache files, reactivates the player when it holds this playlist,
     * gives the adapter the service as its cache status source and starts a sync. On disconnect,
     * the bound flag is cleared and the adapter's source is set to null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The connect handler uses the result without a null check, unlike the player
            // connection.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast34602_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // update the playlist status
                adapter.setCacheStatusSource(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cachedItems = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cachedItems);
            }
        }
    };

    /**
     * Runs on a background thread and fixes each tracked item's cache record. With the player
     * bound it also starts queued downloads when allowed, turns stale PLAYING or STREAMING records
     * into STOPPED, and sets the current track's state from the service. The result says whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            String uri;
            CacheItem.CacheState state;
            AudioItem item;

            int count;
            int index;

            // Returns Boolean false rather than null, so onPostExecute can unbox the result.
            if (playlist == null) {
                return false;
            }

            // Read once into a local so onStop setting the field to null during the loop does not
            // affect this run.
            final AudioCacheService audioCacheService = Podcast34602.this.audioCacheService;
            if (audioCacheService != null) {
                // When false, every tracked file counts as missing, so pinned items are unpinned
                // and downloaded ones reset to NONE.
                boolean limitCaching = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the comparison is against AudioItem.empty(), and
                    // isCurrentItem is then only used together with samePlaylist.
                    AudioItem currentTrack =
                            samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // sync items
                    count = playlist.size();
                    for (index = 0; index < count; ++index) {
                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned item stays pinned only when external storage is available
                                // and its cache file exists. An unpinned DOWNLOADED item is pinned
                                // under the same condition and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = limitCaching && cacheFileExists(cacheItem.fileName);

                                    if (!isDownloaded) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = limitCaching && cacheFileExists(cacheItem.fileName);
                                        if (isDownloaded) {
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                state = cacheItem.state;
                                // Queued downloads start here only when StorageUtils allows
                                // downloading, and never for live streams or non-remote items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, left as is when stopped.
                            if (samePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setState(uri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // sync items
                    count = playlist.size();
                    // Without the player bound only the pinned and downloaded checks run; queued
                    // items wait for a later sync.
                    for (index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = limitCaching && cacheFileExists(cacheItem.fileName);

                                    if (!isDownloaded) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = limitCaching && cacheFileExists(cacheItem.fileName);
                                        if (isDownloaded) {
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxing relies on doInBackground returning a Boolean on every path, which each of
            // its returns does.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed ) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the player buttons. Play gives the service this playlist and sends PLAY for its
     * current index, or 0 without a playlist. Pause and stop go straight to the service. Previous
     * and next go to the service only when it holds this playlist; otherwise they just move the
     * local current index and redraw. Shuffle and repeat toggle modes and confirm with the shared
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // getCurrentIndex can return -1 when no track is current, and that value is
                    // sent as is.
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34602");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode, null included, becomes
                // SEQUENTIAL; only the local playlist changes.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode inputShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = inputShuffleMode;
                    }
                    message = getString(R.string.audio_shuffle_is_on);

                } else {
                    Playlist.ShuffleMode inputShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = inputShuffleMode;
                    }
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // Created once with empty text and then reused, so each press replaces the
                // message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
                return;
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so presses cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default:
                        break;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Takes the playlist's mode when a playlist exists, even if that mode is null; otherwise the
     * service's mode, otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress before the superclass retains its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position, playback state and current index whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Negative positions are ignored. Otherwise the playlist is published to the manager and the
     * episode screen opens at that index, reusing an existing instance through CLEAR_TOP, launched
     * via AdLoader.showInterstitial with an ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast34602_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast34602_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Saves what onCreate reads back; while dialog 2 is showing, the scroll offset is read from
     * its ScrollView first so the saved value is current.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels an outstanding track info fetch so its result does not arrive after destruction, and
     * drops the service reference kept since connection.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * A colour of -1 keeps the previous toolbarColor; textColor is not stored.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On first call creates the adapter with this activity as its three listeners and the current
     * cache service, which may still be null; later calls swap in the new playlist and a bound
     * cache source. It then restores the scroll position and, with the player bound, handles
     * pending auto-play.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast34602));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Here auto-play replaces playback when the service is preparing or paused on
                // another playlist, a different condition from the stopped-or-paused check in
                // playerConnection.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // Consumed whether or not it played, so another setupList call does not start it.
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Always returns podcast_event for this fixed input.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the item exists and then clears progressActive;
     * without the item progressActive stays true, and onCreateOptionsMenu calls this again once
     * the item is found.
     */
    private void showRefreshProgress() {
        progressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Collapses the refresh item's action view if it exists and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Sends a LOAD for Podcast34602_playlist.json to the playlist manager with maxAge as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.action.LOAD", null, this, Podcast34602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34602_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current playlist, set before the SAVE
     * request, not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.action.SAVE", null, this, Podcast34602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34602_playlist.json");
        Podcast34602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built without tracks, with the fixed name, manual source, current
     * shuffle mode, repeat off and detail activity, then sends EXPAND with the four resource array
     * ids, the JSON file name and SAVE_AFTER_EXPANDING. The expanded playlist arrives through
     * PLAYLIST_EXPANDED, and refresh progress stays visible until then or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34602_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String playListKey = "Podcast34602/podcast_playlist_114";
        builder.name = playListKey;
        builder.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34602_Episode";
        Podcast34602_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the service options
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34602_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34602_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34602_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34602_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast34602_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only for expandable playlists: a stored status of EXPANDED triggers a fresh expansion and
     * SAVED a load with a maximum age of 86400000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // see if playlist expanding is in progress or done
            PlaylistStatus status = Podcast34602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34602_activity_title);
    }

    /* Returns array of class names for each parent activity in the activity hierarchy */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decided by the static navigation helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Environment reports the mounted state as the string mounted, the value of
     * Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * the SoundBoardActivity preferences file with a blocking commit, and shows the message only
     * when one is given; menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int candidate;
            candidate = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(candidate);
            }
        }

    }

    /**
     * Stores the first completely visible row and, with a playlist, its playback state name and
     * current index in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int candidate =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0. Example: with
            // row 7 the first fully visible row, listIndex 7 is saved.
            candidate = candidate != RecyclerView.NO_POSITION ?
                    candidate : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", candidate);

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
     * Dialog 2 inflates the track info layout and keeps the view in trackInfoView for
     * onPrepareDialog and for saving the scroll offset; OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog for the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        final Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){

                            public void onCancel(DialogInterface d){
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next showDialog
                        // builds it afresh and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask =  null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 fills the title and shows each artist, album, year, stream and description
     * section only when its text is non-empty; for dialog 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            final ScrollView scrollView;
            // Skipped when the dialog is reopened by the system after OK or cancel cleared
            // showingTrackInfo.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text view, shown together or all set
                // to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null ) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null ) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null ) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null ) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null ) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null ) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null ) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastInfoText != null) {
                        shoutcastInfoText.setText(trackInfoShoutcast);
                        shoutcastInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null ) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastInfoText != null) {
                        shoutcastInfoText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null ) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    return;
                }
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null ) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream data by uri with Downloader, unless that uri is the one
            // recorded in lastBadHtml, in which case an empty result is shown at once. Other
            // tracks use AssetInfoTask on the asset's file descriptor or RemoteInfoTask on the
            // uri.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // shoutcast
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        Downloader.DownloadListener listener = new Podcast34602TrackInfoDownloadListener(this, item);

                        Downloader downloader = new Downloader(listener);
                        // Stored so cancelling dialog 3 or destroying the activity can cancel the
                        // download.
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        DownloadResult result = DownloadResult.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    final String mediaFile = item.uri;
                    pendingTrack = item;
                    TrackInfoTask.Listener listener = new TrackInfoCallbackListener(this, item);
                    // Asset names are relative to the playlist folder when one is set; for example
                    // folder eps and file a.mp3 open eps/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = mediaFile;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset does not exist or is stored
                            // compressed; the fetch then ends with the uri recorded and an empty
                            // result.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Cleared before posting, so the progress dialog's cancel handler has no
                        // task to cancel.
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    lastBadHtml = item.uri;
                                    DownloadResult result = DownloadResult.empty();
                                    showTrackInfo(item, result);
                                }
                            });
                        }
                    } else {
                        // Remote files are fetched by uri; the listener passes the result on to
                        // showTrackInfo.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(mediaFile);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }

        }
    }
}
