/*
 * Shows a podcast playlist in a list, binds to an audio playback service and an audio cache
 * service, and turns taps, context-menu picks and toolbar actions into intents for those services.
 * The playlist is built directly from resource arrays, or, when expandable, comes from a playlist
 * manager service that loads, expands and saves it and answers with local broadcasts. onStart
 * binds both services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them, so service references and receivers live only between those calls. A
 * background task lines up each track's cache state with stored files and the player, and the list
 * adapter is redrawn whenever cache, player or playlist state changes.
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
 * Activity that is its own click, item-click and context-menu listener, so list taps arrive in
 * onItemClick, long presses in onCreateItemContextMenu, and the chosen entries in
 * onContextItemSelected, which decodes the group id as the action and the item id as the track
 * position.
 */
public class Podcast30072 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; preparing it is
     * what starts the fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Static, so one value serves every instance; when false the download and download-and-play
     * entries are left out of the context menu.
     */
    private static boolean downloadActionsEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; null until it is built in onCreate or arrives through a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which is why most uses check it first.
     */
    private Playlist playlist;
    /**
     * Playback service taken from the binder in onServiceConnected; it may be null when the binder
     * reference is empty, and it is not cleared on disconnect.
     */
    private AudioService audioService;
    /**
     * Cache service set on connection and set back to null in onStop; the refresh task copies it
     * into a local before use.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The CacheRefreshTask started last; each new start replaces the reference, and onStop cancels
     * whichever one it holds.
     */
    private CacheRefreshTask refreshTask;
    private CacheStatusSource adapterCacheSource;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved with the instance state and applied after
     * the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the five sections of the track-info dialog; an empty or null value hides its
     * section, and all of them survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null while the progress dialog is up, and a
     * restored non-null value marks the instance as just loaded in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri; when they are equal no download starts
     * and the info dialog opens with an empty result.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the playlist comes from the manager, needRefreshAction keeps the
     * refresh menu item, and startProgressWhenReady remembers a progress display requested before
     * that menu item existed.
     */
    private boolean playlistExpandable, startProgressWhenReady, needRefreshAction;
    /**
     * When true, a connected idle service is told to play track 0, either in onServiceConnected or
     * setupAdapter; onCreate resets it to false.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean instanceRetained;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    private int swatchColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills in the accent color, and sharing uses it to get the app
     * name.
     */
    int themeColor = -1;
    private int cachedPosition = -536870913;
    private int cachedDuration = -536870913;
    /**
     * serviceBindRequested marks a bind in flight so onStart does not bind twice before the
     * connection arrives; onStop unbinds when either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The same pair for the cache service, which onStart both starts and binds.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStartRequested;
    /**
     * Reloaded from the podcast preferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Keeps the swatch text color unless the value is -1, which leaves the earlier color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
        if (textColor != -1) {
            this.swatchColor = textColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30072_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class's delayed work, loads a banner into the content ad layout; onCreate
     * requests one for the same layout as well.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) Podcast30072.this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast30072.this, adLayout);
    }

    /**
     * These flags must be true for context-menu groups 1 to 3 to start the ringtone, notification
     * or alarm flow.
     */
    private boolean ringtonePermissionPending = false, notificationPermissionPending = false,
            alarmPermissionPending = false;
    /**
     * Request code and track kept across the permission prompt and the write-settings screen; -1
     * in either means nothing is pending, and every path that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30072_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A theme color already present is kept; only the -1 default is replaced.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // True when the restored state holds a track whose info was being fetched; together with
        // showingTrackInfo it makes the playlist load below ask for a max age of 0 rather than a
        // day.
        boolean justLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay equal to the one written in onSaveInstanceState, or the value
            // comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                justLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Error text shown before recreation is put back into the title view.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a first creation; after recreation autoPlayTrack keeps
        // its -1 default, so a track started by the intent is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The returned flag is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to the receiver registered in onStart.
        if (!Podcast30072_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30072_track_types, R.array.Podcast30072_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                // A saved playlist may be up to one day old
                requestPlaylistLoad((!showingTrackInfo && !justLoaded) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here at once from the files, titles,
                // descriptions and types arrays, with the same name and settings expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast30072/" + "podcast_playlist_112";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast30072_track_files,
                        R.array.Podcast30072_track_titles, R.array.Podcast30072_track_descriptions,
                        R.array.Podcast30072_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance both playlist and audioService are still null here, so
                // getPlaybackOrder yields SEQUENTIAL.
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30072_Episode";
                playlist = loaded.build();
                // The adapter exists from the first frame; onServiceConnected later hands this
                // playlist to the service or swaps in the service's copy.
                setupAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; a restored instance already got them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30072_track_types, R.array.Podcast30072_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the refresh progress is shown, or deferred until the menu item
            // exists.
            if (Podcast30072_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The display rotation at creation is stored in initialRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers; onStop undoes each step, so every start pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is reread on each start so preference changes take effect after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(Podcast30072.this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The bind intent uses the START action with player type 2, the value this screen
            // gives the service everywhere.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // and can finish downloads.
        if ((!audioCacheBound) && (!audioCacheStartRequested)) {
            audioCacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast30072_cache.dat");
            }
        }
        // Each receiver is created only when its field is null; onStop unregisters and nulls all
        // four, so every start registers them once.
        if (audioCacheReceiver == null) {
            // Cache broadcasts: download finished, status change, already cached, deleted, cache
            // file loaded, cancelled and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver, which ignores them unless the
            // service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts that deliver a loaded or expanded playlist, a failed load that
            // triggers expansion, a save, or an error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the refresh task, unbind the player,
     * detach the cache source from the adapter before unbinding the cache service so the list
     * stops reading a released service, then unregister receivers and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding; an expansion is sent
            // with SAVE_AFTER_EXPANDING set, so its result is written anyway.
            if (!Podcast30072_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter may still be null when no playlist has been set up yet.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // The cache is asked to save before the binding goes away; the call receives the current
        // service reference, which may be null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStartRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStartRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again through findViewById.
        trackTitleView = null;
        seekBar = null;
        // Any refresh spinner is collapsed and startProgressWhenReady cleared.
        hideRefreshProgress();
    }

    /**
     * Wraps the play intent in a service PendingIntent; with flags 0 Android hands back an
     * existing PendingIntent whose request code and intent match, so callers pass a fresh code
     * from RequestCodes.next() to keep each one distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String trackTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent with track index, player type 2, the playlist id when a playlist
     * exists, the manager prefix and a title only when it is non-empty. It also nests a
     * PendingIntent for loading the saved playlist file, so the service can reload the playlist
     * without this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast30072_PlaylistManager.getPrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }
        Intent svcIntent = Podcast30072_PlaylistManager.createLoadIntent(context, "Podcast30072_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), svcIntent, 0));
        return intent;
    }

    /**
     * Builds share text from a track; for example title "Ep 5", album "Show" and a date give "Ep 5
     * (Show, <abbreviated date>) <uri>", while an untitled track gives just its uri. The result is
     * then wrapped in the listening_to string, including when the item is null and the inner text
     * stays empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null) {
                title = "";
            }
            if (title.length() > 0) {
                shareText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String dateStr = audioItem.date;
                boolean gotAlbum = ((album != null) && (album.length() > 0));
                boolean gotArtist = ((artist != null) && (artist.length() > 0));
                boolean gotDate = ((dateStr != null) && (dateStr.length() > 0));
                // Parentheses are added only when at least one of album, artist or date is
                // present; parts follow in that order separated by ", ".
                if (gotAlbum || gotArtist || gotDate) {
                    shareText += " (";
                    if (gotAlbum) {
                        shareText += album;
                        if (gotArtist) shareText += ", " + artist;
                        if (gotDate) {
                            // The date string is parsed and shown with abbreviated names and the
                            // date only.
                            Date dt = DateParser.parse(dateStr);
                            shareText += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (gotArtist) {
                        shareText += artist;
                        if (gotDate) {
                            Date dt = DateParser.parse(dateStr);
                            shareText += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (gotDate) {
                        Date dt = DateParser.parse(dateStr);
                        shareText += DateUtils.formatDateTime(this, dt.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    shareText += ")";
                }
                // A title is present here, so the text is never empty and a space always separates
                // it from the uri.
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.uri;
            } else {
                // Without a title the uri alone is shared, or nothing when the uri is null or
                // empty.
                String uri = audioItem.uri;
                String trackFileName = uri == null ? "" : uri;
                if (trackFileName.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // listening_to receives the built text as its format argument.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * On connection, adopts the service's playlist when it is the same playlist, so list and
     * service share one object and its current index; hands ours over when the service has none or
     * an empty one; and leaves a different non-empty playlist alone. Then starts a cache refresh
     * and handles any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            playlist = svcPlaylist;
                            // Player type 2 and active state are set whenever this screen takes
                            // over the service.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null) {
                        refreshTask.execute();
                    }
                    // The service counts as idle when stopped, or when paused on another playlist;
                    // for example, with autoPlayTrack 3 and the service paused elsewhere, track 3
                    // starts and autoPlayTrack returns to -1.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        // The autoplay request is used up even when the service was busy, so it
                        // never fires later.
                        autoPlayTrack = -1;
                        startFromBeginning = false;
                    } else if (startFromBeginning) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        startFromBeginning = false;
                    }
                }
            }
            // The menu is rebuilt so the go-to-current-track item reflects the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared cache file, loads this playlist's
     * cache file, reactivates the player if it plays this playlist, gives the adapter its cache
     * source and starts a refresh.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast30072_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            refreshTask = new CacheRefreshTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            adapterCacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    // Brings the cache states of the playlist's tracks in line with the stored files and the player.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * Works on a local copy of the cache service, so the field being cleared by onStop mid-run
         * does not affect this pass. With a player bound, it also fixes play states; without one,
         * only the file checks run. Returns true when any state changed so the list is redrawn.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean update = false;
            final AudioCacheService audioCacheService = Podcast30072.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // wifiOnly holds StorageUtils.isDownloadAllowed(); when true, queued remote tracks
                // that are not live streams are handed to download below.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean wifiOnly = StorageUtils.isDownloadAllowed();
                AudioItem currentAudioItem;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(svcPlaylist);
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the isSameAs checks.
                    currentAudioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also stops when the task is cancelled, for example by onStop.
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String trackFilename = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        if (audioCacheService.isTracked(trackFilename)) {
                            CacheItem cacheItem = audioCacheService.getItem(trackFilename);
                            // A pinned track loses its pin when storage is unavailable or its
                            // cached file is missing or unnamed.
                            if (cacheItem.pinned) {
                                if (!storageAvailable || ((audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                        || (!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                    audioCacheService.setPinned(trackFilename, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!storageAvailable || ((audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                        || (!(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists())))
                                    audioCacheService.setState(trackFilename, CacheItem.CacheState.NONE);
                                else
                                    audioCacheService.setPinned(trackFilename, true);
                                update = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            if (wifiOnly && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                if ((!playingThisPlaylist) || (!isCurrentItem)) {
                                    audioCacheService.setState(trackFilename, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // The current track of the playing playlist gets STREAMING, PLAYING or
                        // PAUSED from the service; each write counts as a change, so every run
                        // during playback redraws the list.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(trackFilename, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(trackFilename, CacheItem.CacheState.PLAYING);
                                }
                                update = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(trackFilename, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded-file checks run; play states
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackFilename = item.uri;
                        if (audioCacheService.isTracked(trackFilename)) {
                            CacheItem cacheItem = audioCacheService.getItem(trackFilename);
                            if (cacheItem.pinned) {
                                if ((!storageAvailable) || ((audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                        || (!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                    audioCacheService.setPinned(trackFilename, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if ((!storageAvailable) || ((audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                        || (!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                    audioCacheService.setState(trackFilename, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setPinned(trackFilename, true);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(update);
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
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

        /**
         * States already written to the cache service during a cancelled pass are kept.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stores the request, then checks write-storage permission: when missing, shows a rationale
     * dialog or asks directly, and the answer comes back in onRequestPermissionsResult under the
     * same code; when granted, dispatches at once. Codes 1, 2 and 3 equal ContextMenu.FIRST plus
     * 0, 1 and 2, since FIRST is 1, and mean ringtone, notification and alarm.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int storagePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePerm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this listener to both buttons, so the
                                // button id decides; any answer but OK ends the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the requestCode stored
                                        // above when OK is pressed.
                                        ActivityCompat.requestPermissions(Podcast30072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any code other than 1 to 3 dispatches nothing, but pending values are still reset.
            switch (requestCode) {
                case ContextMenu.FIRST:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenu.FIRST + 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenu.FIRST + 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Activity result code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sends the user to the system screen for this package's write-settings permission after a
     * confirm dialog; onActivityResult then continues with the storage step if the permission was
     * given.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * On return from the write-settings screen, continues into the storage step only when both
     * pending values are set, and drops the request if the permission is still missing; every
     * result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * A device with no phone radio counts as wifi-only; a missing telephony service counts as not
     * wifi-only.
     */
    private boolean isWifiOnly() {
        boolean wifiOnly = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            wifiOnly = true;
        }
        return wifiOnly;
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid index and an item, then refuses live
     * streams and refuses ringtones on wifi-only devices. Otherwise hands item, folder and type to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((isWifiOnly()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Podcast30072.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Runs on every showDialog. For track info, fills the title with a no-title fallback and five
     * sections, each hiding its heading, divider and text when its value is null or empty. For the
     * progress dialog, starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch(dialogType) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is marked shown and its view was inflated in
                // onCreateDialog.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll is applied from a posted runnable so it runs after
                            // the view has laid out the new description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are fetched with Downloader unless their uri equals lastBadHtml; asset
            // tracks are read through AssetInfoTask; other tracks go to RemoteInfoTask. Each task
            // reports through a listener that ends in showTrackInfo.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            Downloader.DownloadListener downloadListener = new Podcast30072TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(downloadListener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener infoListener = new Podcast30072TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            trackInfoTask = task;
                            try {
                                String trackFilename = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Asset paths get the playlist folder as prefix; for example
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if ((audioFolder != null) && (audioFolder.length() > 0)) trackFilename = audioFolder + "/" + trackFilename;
                                AssetFileDescriptor afd = this.getAssets().openFd(trackFilename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a posted runnable either reports no internet or downloads info
                                // for the uri instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!AppUtils.isOnline(Podcast30072.this)) {
                                                Toast.makeText(Podcast30072.this, R.string.error_no_internet_access, Toast.LENGTH_LONG).show();
                                            } else {
                                                String handlerKey = item.uri;
                                                Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                                                    @Override
                                                    public void onDownloadComplete(DownloadResult result) {
                                                        showTrackInfo(item, result);
                                                    }
                                                };
                                                Downloader downloader = new Downloader(downloadListener);
                                                trackInfoTask = downloader;
                                                downloader.execute(handlerKey);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(Podcast30072.this, R.string.unable_to_download_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Builds an OK and Cancel dialog that routes both buttons to the same listener, so callers
     * tell them apart by the button id; back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog ad = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create();
        ad.show();
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler, since task callbacks
     * call it. A null or empty result, compared with DownloadResult.empty() by reference, gives
     * the track title only; otherwise the song title follows after a blank line and the status,
     * listener, peak, max and bitrate lines fill the stream section.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle += sep + sep + result.getSongTitle();
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += sep + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += sep + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += sep + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are emptied so those sections stay hidden, and scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The returned flag is not kept.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called once per id until removeDialog drops the dialog. The track-info view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clears
     * showingTrackInfo so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case GETTING_TRACK_INFO_DIALOG_ID:
                dialog = new ProgressDialog(Podcast30072.this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog interrupts the running fetch and removes the
                    // dialog, so the next request builds and prepares it afresh; with no task
                    // running nothing happens.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists on return from the background: an EXPANDED status triggers a fresh
     * expansion, a SAVED status a load of a saved playlist up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate; the scroll offset is read from the live view only while
     * the dialog is shown, otherwise it is not written and reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo)  && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and, when bound, its cache
     * source; then restores the saved scroll position. With both playlist and service present, it
     * plays a pending autoplay track or track 0 for startFromBeginning if the service is idle;
     * otherwise those requests wait for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times as its click and context listeners; the cache
            // service may still be null and is attached later.
            recyclerView.setAdapter(new PlaylistAdapter(Podcast30072.this, Podcast30072.this, Podcast30072.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isSvcPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean isSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isSvcPlaylist))) {
                    playTrack(0);
                }
            } else {
                // With no pending request there is nothing to reset.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Shows share as an always-visible action or removes it, keeps refresh only when
     * needRefreshAction is set and stores its item for progress display, and starts progress that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the service plays this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableGotoCurrent = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                enableGotoCurrent = ((playlistIsPlaying) && (currentTrackIndex != -1));
            }
            item.setVisible(enableGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void updateRefreshProgress() {
        // Expanding the refresh action view shows the progress; without the item yet, the flag
        // lets onCreateOptionsMenu show it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not start
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Overridden with no work and without calling the base class.
     */
    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int initialRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and play state on every pause; setupAdapter scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        instanceRetained = false;
    }

    /**
     * Returns "podcast_event"; the callers below do not keep the value.
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row; the playlist goes through the manager's static
     * current playlist, and the launch is handed to AdLoader.showInterstitial as an
     * ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast30072_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30072_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLaunchAction action = new ActivityLaunchAction(this, intent);
        AdLoader.showInterstitial(this, action);
    }

    /**
     * Each entry carries the action in its group id and the row position in its item id. Groups
     * are 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17
     * stop, 18 rewind, 19 delete and 4 share.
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
                // Remote, non-live tracks that are not downloaded get the download and streaming
                // entries.
                if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadActionsEnabled) {
                        CacheItem.CacheState status = audioCacheService.getState(item.uri);
                        // For example, a STREAMING track can still be downloaded but is not
                        // offered download-and-play.
                        boolean canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus = audioCacheService.getState(item.uri);
                    boolean canStream = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // True only when the service plays this playlist and this row is its current
                    // index.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current track when the player position is past 0, or
                    // for another track when the cache records saved progress.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, live or already downloaded tracks; play state here comes from
                    // playlist.playbackState rather than the service.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is offered for any valid row, even when the cache service is not bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the base class; group 6 starts the track-info fetch; other groups
     * run the action for the track at the item id, and play actions send one analytics event
     * afterwards.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            // Groups 1 to 3 pass through the write-settings step before the storage step when the
            // system permission is missing.
            case 1:
                if (ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationPermissionPending) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmPermissionPending) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // An empty share text falls back to listening_to with the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each autoplay PendingIntent separate.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The same two paths as download-and-play, with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                logPlay = true;
                break;
            case 16:
                // Pause and stop act only on the service's current track of this playlist; player
                // type and active state are set before the intent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the player seeks to 0 and saved progress is reset;
                    // for others only saved progress is reset, and nothing happens without a cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes through a DELETE intent;
                        // a DELETED broadcast later shows the toast.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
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
        if (logPlay) {
            // The returned values are not kept; the event uses fixed strings.
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast30072");
        }
        return true;
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent, since only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.action.SAVE", null, Podcast30072.this, Podcast30072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30072_playlist.json");
        Podcast30072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist with the usual name and settings into the manager, then asks it to
     * fill it from the four resource arrays and save it afterwards. A PLAYLIST_EXPANDED or ERROROR
     * broadcast ends the progress display started here.
     */
    private void expandPlaylist() {
        String prefix = "Podcast30072";
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30072_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = prefix + "/" + "podcast_playlist_112";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30072_Episode";
        Podcast30072_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30072_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30072_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30072_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30072_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30072_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Collects at most one intent and starts it after the switch. The shuffle cases leave handled
     * false, so those items also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch(item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30072");
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ((playlistIsPlaying) && (currentTrackIndex != -1)) {
                        intent = new Intent(this, Podcast30072_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast30072_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // An active service supplies the text: for example, now-playing "Ep 2" gives
                // listening_to("Ep 2") followed by a space and the current uri; the no_track text
                // is not shared.
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, (AppUtils.getAppName(this, themeColor)));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast30072.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    // Shuffle changes only the playlist object; unlike repeat mode it is not
                    // written to preferences.
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Codes 1 to 3 run the matching ringtone type for the pending track when the first result is
     * granted; a denial does nothing. Pending values are cleared for every code, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ContextMenu.FIRST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenu.FIRST + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenu.FIRST + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered for both ringtone results in onStart; neither action triggers any work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist matching is prepared before the service's playlist is compared.
                Playlist.ensureInitialized();
                // When the service playlist matches the shown one no index remapping is needed;
                // when it is a different playlist from the new one, the service is left untouched.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // When the service's index is -1 or points at another item, the current item
                    // is looked up in the new list, first as an item and then by uri. For example,
                    // an item at index 4 before a refresh and at 6 after makes 6 the new current
                    // index.
                    if (trackIndex == -1 || (!AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            trackIndex = newPlaylist.indexOf(svcItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, reset
     * repeat to OFF, keep the shuffle mode read from the old playlist before it is replaced, sync
     * with the service and rebuild the adapter. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Computed before the playlist is replaced; a service with no playlist counts
                    // as playing this one.
                    playingThisPlaylist = ((svcPlaylist == null) || (svcPlaylist.isSamePlaylist(playlist)));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast30072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again at once; an expanded one is already saved
                    // by the manager.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        // playingThisPlaylist can only be true when audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    playingThisPlaylist = ((svcPlaylist == null) || (svcPlaylist.isSamePlaylist(playlist)));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast30072_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING
                    // changes anything, by ending the progress display.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Asks the manager to load the saved playlist file subject to maxAge in milliseconds; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast30072.PlaylistManager.action.LOAD", null, Podcast30072.this, Podcast30072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30072_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. A state change redraws
     * the list, a position change moves the seek bar and time label when a seek bar exists, and an
     * error message goes to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    showStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(svcPlaylist);
        }
        return playingThisPlaylist;
    }

    /**
     * A status change redraws the list; a deletion toasts only for tracks in this playlist; a load
     * of either cache file starts a refresh and redraws; an error shows its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String trackFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (trackFilename != null) {
                    if (trackFilename.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(trackFilename);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String trackFilename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (trackFilename != null) {
                    if (trackFilename.length() > 0) {
                        if (playlist != null) {
                            int index = playlist.indexOfUri(trackFilename);
                            if (index != -1) {
                                Toast.makeText(Podcast30072.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast30072_cache.dat")) {
                        refreshTask = new CacheRefreshTask();
                        if (refreshTask != null) {
                            refreshTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast30072.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go to the service when it plays this playlist, otherwise they
     * move the playlist's own cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch(v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30072.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast30072");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30072.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast30072.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast30072.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast30072.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                String msg;
                // The toggle reads getPlaybackOrder, so with a playlist it flips that playlist's
                // mode; for example SEQUENTIAL becomes SHUFFLE with the shuffle-on message.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
                showToast(msg);
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist counts as
                // OFF.
                Playlist.RepeatMode oldRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldRepeatMode) {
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
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the mode to service and playlist, stores its enum name under REPEAT_MODE in the
     * named shared preferences with a synchronous commit, and shows the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((showMsg != null) && (showMsg.length() > 0)) {
            showToast(showMsg);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast30072.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means no autoplay; set from the launch intent and used up by whichever of
     * onServiceConnected or setupAdapter first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets the current index even without a service, then takes the item through the adapter. With
     * item and service, sends PLAY with the index and a SEEK_TO of the saved progress when it is 0
     * or more; a progress of -1 sends no seek. Binds afterwards when not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30072.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int outProgress = audioCacheService.getProgress(item.uri);
                if (outProgress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", outProgress);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean timeVisible = false;
    /**
     * Each run flips the current time label between visible and invisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the main thread, where the dialog and view work
     * above runs.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks the view up again after onStop
     * or playTrack cleared it.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the play state name and current
     * index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, position);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Without a saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Updates seek bar and time label from the player and reschedules itself every 1000 ms while
     * playing; a position of -1 shows "0:00". It stops once playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Preference keys written by saveListPosition; only LIST_INDEX_KEY is read back, by
     * restoreScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
}
