/*
 * Screen that lists a radio playlist and controls its playback through a bound AudioService.
 * onStart binds the player service and registers three local broadcast receivers, and onStop
 * undoes all of it: AudioServiceReceiver mirrors player state into the controls,
 * PlaylistManagerReceiver takes finished playlist loads and expansions, and SetRingtoneReceiver
 * takes ringtone results. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio203212_PlaylistManager, which hands it back through a static shared slot rather
 * than the intent. Context menu entries use the group id for the action and the item id for the
 * track position, and they drive track info dialogs, cache downloads, sharing and a two-step
 * permission flow for setting sounds. CacheSyncTask reconciles cache states with the files on disk
 * and the player.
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
 * Implements the adapter and playlist listener interfaces so that row clicks and row context menus
 * come back to this activity, and View.OnClickListener so that the transport buttons share one
 * onClick switch on the view id.
 */
public class Radio203212 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It does not
     * overlap the permission request codes, which are the sound modes 1 to 3.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The group id selects the action in onContextItemSelected, and the
     * menu item id carries the track position. The three sound groups also serve as pendingMode
     * values and as runtime permission request codes.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_TRACK_AND_PLAY = 11;
    private static final int MENU_CACHE_TRACK = 12;
    private static final int MENU_CANCEL_TRACK = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_RESUME_TRACK = 15;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_REPLAY_TRACK = 18;
    private static final int MENU_DELETE_TRACK = 19;

    /**
     * Extra keys attached to the play intents sent to AudioService and to the pending play intent
     * built for cache-and-play.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev5592.app130677.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app130677.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev5592.app130677.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME";

    /**
     * Player broadcasts that onStart registers AudioServiceReceiver for through
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app130677.broadcast.ERROR";

    /**
     * Playlist manager result actions; PlaylistManagerReceiver branches on them.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.broadcast.ERROR";

    /**
     * Cache file names handed to the cache service when it connects, and PLAYLIST_KEY, the file
     * name used for every load, save and expand request. The state keys are written by
     * saveListState into the activity's private preferences.
     */
    private static final String TEXT_CACHE_KEY = "audio_cache.dat";
    private static final String PLAYLIST_KEY = "Radio203212_playlist.json";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_CACHE_KEY = "Radio203212_cache.dat";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * -1 means the accent color has not been resolved yet; onCreate fills it from AppUtils, and
     * the share fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Vertical scroll offset of the track info description, read from the live view in
     * onSaveInstanceState and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Bundle keys under which onSaveInstanceState stores the track info fields, the status line
     * and the refresh flags, so that onCreate can restore them after recreation.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * The track info strings below hold the contents of the info dialog; showTrackInfo fills them
     * and onPrepareDialog copies them into the inflated view.
     */
    String trackInfoShoutcast;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    boolean showingTrackInfo;
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    String trackInfoTitle;

    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    String trackInfoAlbum;

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    String trackInfoArtist;
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    String trackInfoDescription;
    private static final String TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * URL compared in isDifferentFromLastBad; while a live stream's URI equals it, the metadata
     * download is skipped and the dialog opens with an empty result. It survives recreation
     * through the saved bundle.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched. It is non-null from the menu click until showTrackInfo or
     * a failure clears it, and is saved only while set, so finding it on restore means a fetch was
     * in flight.
     */
    AudioItem trackInfoItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu; progressWhenReady records that
     * a refresh spinner was requested before the menu item existed.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    String trackInfoYear;
    private SetRingtoneReceiver setRingtoneReceiver;
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String RINGTONE_TYPE = "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_ERROR = "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR";
    private static final String RINGTONE_SET = "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_AUDIO_ITEM = "com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Sound request waiting for a permission step; -1 in both fields means none is pending.
     * pendingMode holds one of the three sound group ids and pendingPosition the track position.
     */
    private int pendingMode;
    private int pendingPosition;
    /**
     * True when the playlist comes from Radio203212_PlaylistManager (load, expand, save) instead
     * of being built directly in onCreate; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * Last text shown in the title view, kept even when the view is missing so that it can be
     * saved and compared against the no-track string.
     */
    private String statusText;
    private View trackInfoView;
    private static final String PLAYLIST_SAVE_KEY = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOAD_KEY = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_KEY = "com.mivorio.dev5592.app130677.Radio203212.PlaylistManager.action.EXPAND";
    private static boolean firstRun = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index from the launch intent, played once the service and playlist are both ready; -1
     * means none. Both the service connection and refreshPlaylistView consume it.
     */
    private int autoPlayTrack;
    /**
     * Set on a fresh launch that did not come from the notification; the first of the service
     * connection or refreshPlaylistView to run with a playlist clears it.
     */
    private boolean autoPlayFirst;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Receivers are non-null exactly while registered: onStart creates and registers each, and
     * onStop unregisters and clears each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh menu item; null until onCreateOptionsMenu keeps it, and null again when the menu
     * drops refresh.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    private Radio203212.CacheSyncTask cacheTask;
    private PlayerType playerType;
    private boolean cacheBound;
    private Toast toast;
    private LocalBroadcastManager broadcastManager;
    private CacheStatusSource adapterSource;
    private int iconColor;
    private int toolbarTextColor;
    private int toolbarColor;
    /**
     * serviceBound turns true on connection; bindRequested is set before bindService. Checking
     * both stops onStart from binding twice while a connection is still pending and lets onStop
     * unbind in either state.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareMenu;
    /**
     * Visibility applied on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkHelper;
    private Runnable progressUpdater;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the track info callbacks use it to reach the UI.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Builds the share text for one item. A non-empty title gets a parenthesis of the album,
     * artist and year that are present, and a remote item then has its URI appended after a space.
     * Title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; artist "B" and year
     * "2001" with no album give "Song (B, 2001)". An item without a title falls back to its URI
     * alone, and a null item to an empty string. The text is then placed into the listening_to
     * format string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one part exists, so a bare title
                // gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items add their URI so the person receiving the share can open the
                // stream; local items have no usable address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Defaults: -1 marks displayRotation, pendingMode, pendingPosition and autoPlayTrack as unset,
     * and only sharing is enabled among the menu permissions. The connections and runnables are
     * created here, so they exist before onStart binds and before any view posts them.
     */
    public Radio203212() {
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = -536870913;
        toolbarTextColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareMenu = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        pendingMode = -1;
        pendingPosition = -1;
        autoPlayTrack = -1;

        // On connection the service instance comes from the binder's reference; the later null
        // checks guard against that reference returning null. If the service already holds a
        // non-empty list that isSamePlaylist matches, that instance replaces ours so the current
        // index and state match the player. If the service holds no list or an empty one, ours is
        // handed over. Then any pending auto-play runs.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Called before the null check below; updateNowPlaying does its own check on
                // audioService and does nothing without it.
                updateNowPlaying();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setActive(false);
                    }
                    // Idle means nothing is playing, or the player is paused on some other
                    // playlist; only then may auto-play take over the player. A list paused on
                    // this playlist is left alone.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit track index wins over play-first. Both flags are cleared whether
                    // or not playback started, so a later reconnection does not start playing
                    // again; the return skips the play-first branch.
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                        return;
                    }
                    if (autoPlayFirst) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Cache service binding: on connection it selects the text cache file and loads the
        // playlist cache file through loadCacheFileIfNotMarked. On disconnect the adapter source
        // is dropped together with the bound flag.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile(TEXT_CACHE_KEY);
                audioCacheService.loadCacheFileIfNotMarked(PLAYLIST_CACHE_KEY);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                Radio203212.this.adapterSource = null;
            }
        };
        // Makes the elapsed time blink while playback is paused
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick applies the stored visibility and then flips it, so the time view
                // alternates between visible and invisible for as long as BlinkTimer keeps
                // calling.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Progress loop: reads the player position, shows "0:00" when it is -1, and reposts itself
        // after 1000 ms only while the service reports playing. A pause or stop therefore ends the
        // loop on the next tick without an explicit removal.
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 is the service's "no position" value; the seek bar is still set to it
                        // in the else branch while the label reads "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored. The analytics event
     * is sent with fixed category, action and label strings.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio203212");
    }

    /**
     * Adds entries only for a valid index. Each entry's item id is the position and its group id
     * the action. Track info needs a non-null item, and the ringtone entry also needs a phone
     * radio. With the flags as the constructor sets them, track info and share are the entries
     * added here.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Reachability of the parent screen comes from the static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen the result code is not used; canWriteSettings is asked
     * again instead. If granted and a request is pending, the second step (storage permission)
     * runs; if refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingMode != -1 && pendingPosition != -1) {
                    saveSoundWithPermission(pendingMode, pendingPosition);
                }
            } else {
                pendingMode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop each send an intent to the bound service and do
     * nothing while audioService is null. Play first hands the playlist to the service and starts
     * at its current index, 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, position);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio203212");
                    return;
                }

            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                    }
                    break;
                    default: {
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as track position. An id of -1 and unknown
     * groups go to super; every handled group returns true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item and opens the progress dialog; onPrepareDialog of that dialog
                // starts the actual fetch.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // The sound actions check the menu flag again, then pass through the
                // write-settings step before the storage permission step; each step keeps the mode
                // and position in the pending fields.
                case MENU_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(MENU_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, id);
                        }
                    }
                }
                break;
                case MENU_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(MENU_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, id);
                        }
                    }
                }
                break;
                case MENU_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(MENU_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, id);
                        }
                    }
                }
                break;
                // Shares the selected track as plain text through the system chooser path of
                // ACTION_SEND; a missing playlist or item shows a toast and sends nothing.
                case MENU_SHARE: {
                    if (shareAllowed) {
                        Intent intent = null;
                        String listeningToText;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                listeningToText = buildListeningText(audioItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                }
                break;
                // Play and resume both restart the selected index through playTrack.
                case CONTEXT_PLAY_TRACK:
                case CONTEXT_RESUME_TRACK: {
                    playTrack(id);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio203212");

                }
                break;
                // Pause and stop act only when the service plays this playlist and the selected
                // row is its current track; for any other row the request is ignored.
                case CONTEXT_PAUSE_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case CONTEXT_STOP_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                // Replay of the current track seeks the player to 0 and resets its cached
                // progress; for another row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when one of these happened.
                case CONTEXT_REPLAY_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Caching applies to remote tracks that are not live streams. Without a bound
                // cache service the request travels as a DOWNLOAD intent to AudioCacheService;
                // with one, the service is called directly.
                case MENU_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;
                // Download then play: builds a PLAY intent for AudioService carrying the track
                // index, the playlist id, the manager prefix and the title. It also embeds a
                // pending load intent for the playlist file, so that the player can reload the
                // list when it acts on the intent. The pending intent goes to the cache service as
                // its auto-play intent.
                case MENU_CACHE_TRACK_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Pending intent that plays the track once the download has finished
                            int reqCode = RequestCodes.next();
                            // Local copy of the field; it shadows it for the rest of this branch.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, id);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (playlist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio203212_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent loadIntent = Radio203212_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_KEY);
                            PendingIntent loadPi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPi);
                            PendingIntent pi = PendingIntent.getService(this, reqCode, intent, 0);
                            if (pi != null) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio203212");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file for the item, through an intent when the cache service
                // is not bound and by a direct call when it is.
                case MENU_DELETE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }

                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case MENU_CANCEL_TRACK: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the radio controls into the stub and wires the buttons, restores saved dialog and
     * refresh state, reads launch extras on a fresh start, and then builds the playlist or asks
     * the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio203212_activity_title);
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the layout root's own id instead of replacing it with the stub's id, so
            // lookups of music_controls resolve to the inflated layout.
            controlStub.setInflatedId(View.NO_ID);
            final View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // True when restored state shows the info dialog was open or a fetch was in flight
        // (trackInfoItem restored).
        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        } else {
            showingInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only without saved state, so a recreated activity does not repeat
        // the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that did not come from the notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this activity decides the source itself: expandable track
        // types go through the manager, all others are built from the resource arrays and shown at
        // once.
        if (!Radio203212_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203212_track_types, R.array.Radio203212_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old; a restored track info forces a reload
                long maxLoadAgeMillis = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                loadPlaylistService(maxLoadAgeMillis);
            } else {
                // Built synchronously from the resource arrays with automatic source, the current
                // shuffle mode and repeat off, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio203212/radio_playlist_22";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio203212_track_files,
                        R.array.Radio203212_track_titles,
                        R.array.Radio203212_track_descriptions,
                        R.array.Radio203212_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy with an earlier request, so no new load starts. On a
            // fresh start the expandable flag is recomputed; on recreation it came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio203212_track_types,
                    R.array.Radio203212_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; if the menu item does not exist yet this
            // only records progressWhenReady.
            if (Radio203212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 makes applyToolbarTheme read the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog view is inflated once here and filled in onPrepareDialog. Its OK and cancel
     * handlers clear showingTrackInfo so that recreation does not reopen it. The progress dialog's
     * cancel cancels the fetch and removes the dialog, so the next showDialog creates it again and
     * restarts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel only acts while a task is running; with no task the dialog is
                        // only dismissed and stays cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Share is always shown as an action when enabled. The refresh item stays only for playlists
     * that need it; if a refresh began before the menu existed, the spinner starts now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the service reference; the unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; everything else, including the shuffle items that return false,
     * also reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // The list position is saved first, so the view can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio203212");
                handled = true;
            }
            break;
            // Menu repeat changes pass a null message, so no toast is shown; without a playlist
            // they are not handled here.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            // Share prefers the player's own now-playing text while it is active, skipping the
            // no-track placeholder and adding the URI of a remote item. Otherwise the playlist's
            // current item is used. An empty result falls back to the app name.
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * The info dialog shows each optional section (artist, album, year, stream status,
     * description) only when its text is non-empty; heading, divider and text are hidden together.
     * A missing title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                View section;
                TextView tv;
                View line;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    tv.setText(title);
                }
                section = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; until then the scroll range does not cover the text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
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
            // Starts the fetch for the progress dialog. Live streams download metadata unless
            // their URI equals lastBadUrl, in which case the info opens at once with an empty
            // result. Other tracks read tags from an asset descriptor or a remote URI.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Radio203212TrackInfoDownloadListener resultListener = new Radio203212TrackInfoDownloadListener(this, audioItem);
                            Downloader downloader = new Downloader(resultListener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Radio203212TrackInfoLoadedCallback resultListener = new Radio203212TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the URI: folder
                                // "radio" and URI "a.mp3" give "radio/a.mp3", and a null or empty
                                // folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal is posted so that it runs after the current
                                // showDialog call has finished instead of inside its prepare step.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Request codes 1 to 3 are the modes passed by saveSoundWithPermission, and
        // pendingPosition still holds the track position. An empty grantResults, from an
        // interrupted request, counts as denied. The pending fields are cleared for every request
        // code, including those passed to super.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMode = -1;
        pendingPosition = -1;
    }

    /**
     * Only manager-backed playlists react: an EXPANDED status expands again, a SAVED status
     * reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio203212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The scroll offset is read from
     * the live view only while the info dialog is showing; otherwise it is not written and
     * restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Rereads the default play mode, binds the player unless a bind is bound or pending, registers
     * each receiver not yet registered, and refreshes the controls in case the service is already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Mirrors onStart. A manager-backed playlist is saved unless the manager is already saving or
     * expanding, so two writes of the file never overlap. The cache task is cancelled, the player
     * is unbound even if its connection is still pending, and the receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio203212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so the next use looks them up again; stopping the refresh
        // spinner also clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A real swatch (-1 means none) colors the control bar; the title text color is passed on in
     * every case, and -1 there means read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
            if (llc != null) {
                llc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resolves the icon color: from the toolbar theme when the caller passes -1, else the given
     * color; if the theme attribute is missing, the previous iconColor stays. The toolbar text
     * color is a secondary color derived from it. SRC_IN tinting keeps each button's shape and
     * replaces its color.
     */
    private void applyToolbarTheme(int systemTextColor) {
        if (systemTextColor == -1) {
            int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (rid != 0) {
                systemTextColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, rid));
                iconColor = systemTextColor;
            }
        } else {
            iconColor = systemTextColor;
        }
        toolbarTextColor = iconColor;
        int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rid != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, rid), iconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the player exists and isSamePlaylist says it holds this activity's playlist;
     * most controls and broadcasts check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty file name, and that file existing at the
     * path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping its current track when the service plays the same list
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list no longer matches but is the same playlist as the new
                // one, the new list inherits the player's position. The service's current index is
                // kept if its item equals the player's current item; otherwise the player's item
                // is searched in the new list by item and then by URI. If the search fails, the
                // index is left unchanged. A different playlist returns without touching the
                // service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied before the handover so the new list reports the
                // same Playing or Paused state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, and that the item is
     * not a live stream; a ringtone (not a notification or alarm sound) also needs a phone radio.
     * Each failure shows its own toast. Success starts SetRingtoneService with the item, the
     * playlist folder and the ringtone type.
     */
    private void setSoundAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_AUDIO_ITEM, audioItem);
                            intent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and cached; with no such view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the title survives into the saved
     * state and the no-track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local current index even when playback cannot start. Playback needs an adapter row
     * for the index and a service instance. If the service is not bound, the same intent is used
     * to bind, and the connection callback refreshes the controls; otherwise they are refreshed at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Cleared so that the status display picks up the new title
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int rid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                rid = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                rid = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                rid = R.string.alarm_sound;
            }
            break;
            default: {
                String message = "Invalid type: " + type;
                throw new IllegalArgumentException(message);
            }
        }
        return getString(rid);
    }

    /**
     * Fills the info fields and swaps the progress dialog for the info dialog. The task fields are
     * cleared at once, and the UI work is posted to the handler. A non-empty result adds the song
     * title below the station name, for example "Jazz FM", a blank line and "Tune", plus stream
     * status, listener counts and bitrate. Online is shown when status is non-zero. The empty()
     * result shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Keeps mode and position in pendingMode and pendingPosition while the system settings screen
     * is open; onActivityResult continues from them. Every other exit (negative button, any other
     * button, cancel) resets both to -1.
     */
    private void requestWriteSettingsPermission(final int mode, final int id) {
        pendingMode = mode;
        pendingPosition = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingMode = -1;
                            pendingPosition = -1;
                        }
                        break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The package URI opens this app's own write-settings page; its result
                            // returns to onActivityResult under REQ_WRITE_SETTINGS_PERMISSION.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                            startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
                        }
                        break;
                        default: {
                            pendingMode = -1;
                            pendingPosition = -1;
                        }
                        break;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingMode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Second step of setting a sound: the WRITE_EXTERNAL_STORAGE runtime permission. The mode
     * (MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM_SOUND) is the request code, and
     * onRequestPermissionsResult maps it back to a ringtone type. The position waits in
     * pendingPosition. With the permission already held, the sound is set at once and both
     * fields are cleared.
     */
    private void saveSoundWithPermission(final int mode, final int id) {
        pendingMode = mode;
        pendingPosition = id;

        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // A rationale is shown first when the system reports one is needed; its OK button
            // issues the request and any other exit drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is read from pendingMode at click
                                    // time; it equals mode because this method set it.
                                    ActivityCompat
                                        .requestPermissions(Radio203212.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMode);
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingMode = -1;
                                    pendingPosition = -1;
                                }
                                break;
                                default: {
                                    pendingMode = -1;
                                    pendingPosition = -1;
                                }
                                break;
                            }

                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingMode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                // Without a rationale the request goes out at once with the mode as request code,
                // and onRequestPermissionsResult picks it up.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode);
            }
        } else {
            // Permission already held: the mode is mapped to its RingtoneManager type here, and an
            // unknown mode does nothing.
            switch (mode) {
                case MENU_RINGTONE: {
                    setSoundAsRingtone(
                        id, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case MENU_NOTIFICATION_SOUND: {
                    setSoundAsRingtone(
                        id, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case MENU_ALARM_SOUND: {
                    setSoundAsRingtone(
                        id, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingMode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the local and the service playlists, which may be separate objects, and
     * persists it as PLAYLIST_MODE through a synchronous commit. A null or empty message
     * suppresses the toast, which the menu callers rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and onto the local playlist, and is persisted
     * as REPEAT_MODE. A null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before Android M the permission is granted at install time, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio, so only a reported
     * PHONE_TYPE_NONE disables ringtone use.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null URL is never treated as different, so a stream without a URI skips the metadata
     * download.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing one toast after another.
     */
    private void showToast(String message) {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load PLAYLIST_KEY with the given age limit. PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED come back to PlaylistManagerReceiver, and a not-loaded reply starts an
     * expansion.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_LOAD_KEY, null,
            this, Radio203212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_KEY);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first completely visible row, 0 when none is fully visible, plus the playback
     * state and current index when a playlist exists. commit writes synchronously before the
     * screen goes away.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        prefsEd.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEd.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * Expansion: the skeleton playlist travels through the manager's static shared slot, and the
     * resource array ids travel as extras. SAVE_AFTER_EXPANDING asks for the result to be written
     * to PLAYLIST_KEY. The finished list is read back from the shared slot when PLAYLIST_EXPANDED
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_KEY, null,
            getApplicationContext(), Radio203212_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio203212/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = getClass().getName();
        Radio203212_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio203212_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio203212_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio203212_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio203212_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_KEY);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * saved scroll row, then runs a pending auto-play. A track index wins over play-first.
     * Play-first is cleared whenever a playlist and a service are present, even if nothing played.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203212));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                // Here playback starts when the player is active, or paused on some other
                // playlist.
                if (audioService.isActive() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isSameAs) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }

    }

    /**
     * Mode preferences live in a file named for the audio activity, apart from getPreferences,
     * whose file is private to this activity class and holds the list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffle mode comes from the local playlist first, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * If the menu item does not exist yet, the request is only recorded, and onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is placed in the manager's shared slot before the save intent, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE_KEY, null, this,
            Radio203212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_KEY);
        Radio203212_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only while the service plays this playlist. The title is taken from the service only
     * when the title view is uncached; playTrack clears that cache to force an update. An active
     * player also shows its position and starts the one-second progress loop while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility. Playback of another playlist counts as not playing, so this
     * screen offers Play.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles manager results. For LOADED and EXPANDED, isSameAs is computed before the playlist
     * is replaced: the player holds no list or this same one. The shared playlist is then adopted
     * with repeat off and the previous shuffle mode, synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameAs = false;
            if (PLAYLIST_LOADED.equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // isSameAs can only become true inside this non-null check, so the later
                    // audioService calls under isSameAs have a service.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isSameAs = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio203212_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is written back through the manager, and a paused
                    // player gets its blinking time display back.
                    savePlaylist();
                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist (for example, older than the age limit), so the list is
                // expanded from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isSameAs = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio203212_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after an expansion even when the shared slot held no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every player broadcast is ignored unless the player holds this playlist. State changes
     * update the title, controls, seek bar and blinking, then redraw the list so the row states
     * follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        // Preparing shows the Pause control early and resets the time to "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;
                        // Stopped resets progress and controls; the title is blanked unless it
                        // already shows the no-track string.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            String noTrackString = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrackString)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Playing: {
                            updateNowPlaying();
                            updateControls(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                        // Paused starts the time blinking; Playing and Preparing stop it and leave
                        // the time visible.
                        case Paused: {
                            updateControls(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                        break;
                        default:
                            break;

                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.formatMillis(position);
                        setTimeText(timeText);
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        String timeText = TimeFormatter.formatMillis(position);
                        setTimeText(timeText);
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                String noTrackString = getString(R.string.no_track);
                                if (statusText != null && !statusText.equals(noTrackString)) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // Player errors replace the title; a null message changes nothing.
                    String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it without a null check.
         */
        Radio203212 activity;

        /**
         * Runs off the main thread. For each tracked item it unpins a pinned entry whose file is
         * missing or whose storage is unreadable, and pins a DOWNLOADED entry whose file exists or
         * resets it to NONE. With a player, QUEUED entries are downloaded again when downloads are
         * allowed, and PLAYING or STREAMING entries other than the current track become STOPPED.
         * The current track follows the player's state. Cancellation ends the loop early; the
         * result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the empty item stands in for the
                    // current track so no row matches it.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while the player
                            // plays, PAUSED while paused; in any other player state it is skipped.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only pinning and the downloaded state are reconciled; items
                    // that already agree with the disk are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed, and the
         * activity still has its list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
