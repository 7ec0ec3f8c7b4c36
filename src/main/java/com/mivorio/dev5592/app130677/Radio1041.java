/*
 * Shows a list of radio tracks, drives playback through a bound audio service and keeps its
 * on-screen controls in step with that service. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by a separate playlist manager service, which reports back
 * through local broadcasts; playback state, position and now-playing text arrive the same way from
 * the audio service. Receivers, service connections, click handlers and menu handlers all read and
 * replace the shared fields playlist, audioService, audioCacheService and the cached views.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so broadcasts are handled only between those two calls. Context menu entries carry a track index
 * and lead to ringtone setting behind two permission steps, sharing, cache downloads, playback
 * commands or a track info dialog.
 */
package com.mivorio.dev5592.app130677;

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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own listener for the
 * playlist adapter's row clicks and context menus, so every user action on the list ends up in
 * onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio1041
        extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener
{
    // Private Classes
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        // Interface BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's five result actions. Loaded and expanded both swap in
            // the manager's current playlist while keeping the repeat and shuffle modes the user
            // already had; saved needs nothing, and an error only matters when it came from an
            // expansion.
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is true when the service has no playlist or holds the same list as this
                // screen, so the new copy is handed to the service only when it would not replace
                // a different playlist. Example: a service still holding another screen's list
                // gives false, and that list is left alone.
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the playlist field is replaced, because getRepeatMode
                // and getPlaylistMode read the very field that the next lines overwrite.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // A null playlist from the manager leaves the list, the service and the controls
                // exactly as they were.
                Playlist loaded = Radio1041_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylists runs before refreshList, so the new playlist already carries
                    // the service's current index and playback state when the adapter redraws its
                    // rows.
                    syncPlaylists(playlist);
                    refreshList();
                    // Only the loaded branch saves straight away; the expanded branch leaves
                    // saving to the manager, because expandPlaylist sends SAVE_AFTER_EXPANDING as
                    // true.
                    savePlaylist();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a reload the controls are brought up to date; when the service is
                    // paused on this list the blinker is stopped, the same check the service
                    // connection makes on connect.
                    syncPlaybackUi();
                    if(audioService != null && isPlaybackActiveForPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlinker();
                    }
                }

            } else if("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist could be loaded, the activity
                // falls back to a fresh expansion from the resource arrays, which also turns on
                // the refresh progress.
                expandPlaylist();

            } else if("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist expanded = Radio1041_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylists(playlist);
                    refreshList();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist, so a
                // finished expansion never leaves the spinner showing.
                hideRefreshProgress();

            } else if("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Notification only, activity does not need to act

            } else if("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any name that is not a constant of that enum.
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(status);
                    switch(playlistError) {
                    // Only an expansion error changes the screen, by collapsing the refresh action
                    // that expandPlaylist expanded; every other error status is ignored here.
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

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        // Interface BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither the success action nor the error action changes any activity state; the
            // receiver is registered in onStart and removed in onStop like the other two.
            String action = intent.getAction();
            if(!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        // Interface BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every audio service broadcast is dropped unless the service is bound and holds the
            // same playlist as this screen, so playback of some other list never moves these
            // controls.
            String action = intent.getAction();

            if(!isPlaybackActiveForPlaylist()) {
                return;
            }

            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is a PlaybackState constant name; a missing or unknown name
                // makes valueOf throw.
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Stopped resets the seek bar and time to zero, brings back the play button and
                // starts the time blinking; the title is blanked unless it already shows the "no
                // track" text, which is kept.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlinker();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the pause button and a zeroed position before any position
                // broadcast arrives, and the title comes from the service's now-playing text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    startTimeBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Playing goes through syncPlaybackUi, which sets the time from the service
                // position and posts progressUpdater so the time keeps moving once a second.
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    startTimeBlinker();
                    break;

                // Paused brings back the play button and stops the blinker, leaving the last time
                // shown.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopTimeBlinker();
                    break;

                default:
                    break;
                }

                // The whole list is redrawn on every state change so the row of the current track
                // can show its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer position drives the seek bar and the formatted time text; when
                // the seek bar has not been found yet only the time text is updated.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatMillis(position));
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the "no track" string. While the service is
                // stopped any other text is replaced by an empty title unless the title already
                // shows "no track". Example: stopped with title "Song A" and incoming "Song B"
                // gives an empty title.
                String text = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear text (don't change "no track" text)
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * onReceive has an empty body, so any intent delivered to this receiver changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings each tracked cache entry in line with what is
     * on disk and with what the service is playing, and returns true when any entry changed so
     * onPostExecute can redraw the list. The task has no constructor, so owner must be assigned
     * before execute, since doInBackground reads it at once.
     */
    final class CacheTask
        extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * The activity whose playlist, audio service and cache service the pass reads and updates.
         */
        Radio1041 owner;

        // Interface AsyncTask
        @Override
        protected Boolean doInBackground(Object[] params) {
            // A null playlist or an unbound cache service skips the whole pass, and the task then
            // returns false.
            Playlist current = owner.playlist;
            boolean changed = false;

            if(current != null && owner.audioCacheService != null) {
                // offlineMode is whatever StorageUtils.isExternalStorageAvailable reports; a
                // pinned or downloaded entry is treated as usable only when this is true and its
                // file exists.
                boolean offlineMode = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // With the audio service bound the pass also marks the row being played and clears
                // stale playing or streaming states; without it only the pin and download
                // reconciliation runs.
                if(owner.audioService != null) {
                    // isPlaylist says whether the service's current item belongs to this list; if
                    // not, each item is compared with AudioItem.empty() instead, so no row is
                    // taken as the one playing.
                    boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playing = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // early; changes already made stay in the cache service.
                    for(int i = 0 ; i < size && !isCancelled() ; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean sameItem = item.isSameAs(playing);
                            if(owner.audioCacheService.isTracked(key)) {
                                CacheItem state = owner.audioCacheService.getItem(key);
                                // A pinned entry keeps its pin only while storage is available and
                                // its file is present; otherwise the pin is dropped and the pass
                                // counts a change.
                                if(state.pinned) {
                                    if(!(offlineMode && owner.isCachedFilePresent(state.fileName))) {
                                        owner.audioCacheService.setPinned(key, false);
                                        changed = true;
                                    }

                                } else if(state.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(offlineMode && owner.isCachedFilePresent(state.fileName)) {
                                        owner.audioCacheService.setPinned(key, true);
                                    } else {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // A QUEUED entry is downloaded when downloads are allowed, but
                                // only for remote items that are not live streams; an entry still
                                // marked PLAYING or STREAMING that is no longer the service's
                                // current item of this list is set to STOPPED.
                                CacheItem.CacheState now = state.state;
                                if (autoDownload && now == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((now == CacheItem.CacheState.PLAYING || now == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !sameItem)) {
                                    // No longer streaming this track
                                    owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // live service state whether or not it was tracked before; a stopped
                            // service leaves that row's state as it is.
                            if(isPlaylist && sameItem) {
                                // Show playing status, regardless of cache state
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pins and downloads are reconciled; the
                    // continue statements skip entries needing no change, so only real changes set
                    // changed to true.
                    int size = owner.playlist.size();
                    for(int i = 0 ; i < size && !isCancelled() ; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(owner.audioCacheService.isTracked(key)) {
                                CacheItem state = owner.audioCacheService.getItem(key);
                                if(state.pinned) {
                                    if(offlineMode && owner.isCachedFilePresent(state.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(key, false);
                                } else {
                                    if(state.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(offlineMode && owner.isCachedFilePresent(state.fileName)) {
                                        owner.audioCacheService.setPinned(key, true);
                                    } else {
                                        owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if(owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The result tells onPostExecute whether any cache entry was altered during the pass.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a pass that finished without cancellation, changed
            // something and still has a recycler to redraw.
            if(!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fields
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * -1 means not set yet; onCreate fills it once, and it is later passed to AppUtils.getAppName
     * when share text falls back to the app name.
     */
    int appIconRes = -1;

    private int toolbarSwatchColor;
    /**
     * While a permission or settings request is outstanding, pendingPermissionCode holds the menu
     * group 1 to 3 and pendingPermissionAction the track index; -1 in both means nothing is
     * waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionAction = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starts as a fixed color and is overwritten by applyToolbarTheme when a button color or the
     * toolbar theme supplies one; it tints the play, pause and stop buttons and colors the title
     * and time texts.
     */
    private int accentColor = -536870913;

    private int toolbarTextColor = -536870913;

    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the "no track"
     * string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    // Service, Receiver, and Connection Fields
    private AudioService audioService;
    /**
     * Set only by the connection callback, so it is true once the service is really connected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a binding that never reached onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * On connect the service is taken from the binder, the controls are synced, the two playlists
     * are reconciled and any pending autoplay runs; order matters because autoplay reads the
     * reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's reference; the null checks that follow cover a
            // get() that returns null.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();
            if(audioService != null && isPlaybackActiveForPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopTimeBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list, with
                // player type 3 and setActive(false), so it knows the tracks without any play
                // command being sent.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service didn't restore the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Service did restore the playlist
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setActive(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // serviceIdle is true when the service is stopped, or paused on a different
                // playlist; autoplay only happens then, so coming back to this screen never
                // restarts the list already playing. Example: paused on this same list gives
                // false.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over autoPlayOnStart; each flag
                // is cleared after one use even when nothing was played, so a later reconnect does
                // not autoplay again.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = NO_AUTOPLAY_TRACK;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService still points at the old service object
            // until onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start false and sharing starts true, and no method in this class changes them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu kept the refresh item; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh started before the menu item existed, so onCreateOptionsMenu shows the
     * progress as soon as the item is created; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * Set when the activity is retained for a configuration change and cleared again by the next
     * onPause.
     */
    private boolean retainedForConfigChange;
    private boolean playlistExpandable;
    /**
     * Decided in onCreate and cleared once autoplay has been tried, either on service connect or
     * in refreshList.
     */
    private boolean autoPlayOnStart;

    /**
     * The list shown and offered to the service; replaced on load, on expansion and when the
     * connecting service has restored the same list.
     */
    private Playlist playlist;
    private CacheStatusSource cacheServiceBinding;
    private CacheTask cacheTask;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Save and restore
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing any value
     * drops the matching saved state across one recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // For restoring playlist position
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * These keys go to the activity's own preferences rather than the bundle; saveListPosition
     * writes all three, and restoreListPosition reads back only LIST_INDEX.
     */
    private static final String LIST_INDEX= "listIndex";
    private static final String PLAYER_STATE = "playerState";

    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Sentinel for no requested track; any value of 0 or more read from the intent is a track
     * index played once, after the service connects or the list refreshes.
     */
    private static final int NO_AUTOPLAY_TRACK = -1;
    private int autoPlayTrack = NO_AUTOPLAY_TRACK;

    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or AssetTrackInfoSuccess before
     * showDialog and saved across recreation so onPrepareDialog can fill the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog is up; when it survives a
     * recreation, the next preparation of that dialog starts a fresh fetch for it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isDifferentHtml; when they are equal no download is
     * started and only the basic track info is shown. Saved in the bundle across recreation.
     */
    volatile String lastBadHtml;

    // Stored values
    private final static String AUDIO_PREFS = "com.mivorio.dev5592.app130677.AudioActivity";
    /**
     * Keys inside the AUDIO_PREFS file, written by setPlaylistMode and setRepeatMode with the enum
     * constant names.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    // Other fields
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread building the activity, so runnables posted from task
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; stays -1 when no display was
     * returned.
     */
    int displayRotation = -1;

    /**
     * On connect the cache service is pointed at its cache data file and asked to load this
     * screen's cache file; on disconnect the bound flag and the binding field are cleared while
     * audioCacheService keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Radio1041_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceBinding = null;
        }
    };

    /**
     * Each tick shows or hides the current time view according to timeVisible and then flips it,
     * so the time blinks at the timer's interval; ticks do nothing before the view is found.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it on the seek bar and as text, and shows 0:00 when
     * getPosition returns -1. It reposts itself after 1000 ms only while the service is playing,
     * so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the view ties the repeat to that view's message queue; the
                    // next run reads the position again.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.formatMillis(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio1041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the current playlist to the service and sends a play
     * intent with the list's current index, so a track chosen by prev or next while stopped is
     * where playback starts; a null playlist sends index 0.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                    startService(playAction);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio1041");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAction);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it is on this list; otherwise only the
                // list's own index moves and the rows are redrawn, without starting playback, and
                // a missing playlist shows an error toast.
                if (isPlaybackActiveForPlaylist()) {
                    Intent prevAction = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevAction);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActiveForPlaylist()) {
                    Intent nextAction = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextAction);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
                // mode the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires up the controls, restores dialog and refresh state, decides whether to autoplay,
        // and then either asks the manager for the playlist or builds it at once from resource
        // arrays.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio1041_activity_title);

        // The radio controls layout is inflated into the stub; NO_ID lets the inflated root keep
        // its own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached and is given this activity as click
        // listener; a button missing from the layout is skipped.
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

        // The recycler must exist in the layout, since setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so it is computed once per activity instance.
        if(appIconRes == -1) {
            appIconRes = AppUtils.getAccentColor(this);
        }

        boolean autoStart = false;
        boolean gettingTrackInfo;

        // On recreation gettingTrackInfo starts from the saved showing flag and turns true when a
        // fetch was pending; it feeds the max age choice below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The saved title is shown at once so the control bar does not sit empty until the
            // service reports again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        } else {
            gettingTrackInfo = false;
        }

        Intent args = getIntent();
        boolean fromNotification;
        // Autoplay extras are read only on a fresh launch, so a recreated activity does not replay
        // a track that already started. autoPlayOnStart then becomes true only for a fresh launch
        // not coming from a notification; a rotation or a notification tap gives false.
        if(args != null && savedInstanceState == null) {
            autoPlayTrack = args.getIntExtra(AUTOPLAY_TRACK, NO_AUTOPLAY_TRACK);
            fromNotification = args.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only auto start on a fresh launch that did not come from a notification
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : autoStart;

        // When the manager is idle the list is loaded for an expandable playlist or built here
        // otherwise; when it is busy, its result broadcast will later deliver the playlist to the
        // receiver.
        if(!Radio1041_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio1041_track_types, R.array.Radio1041_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms, that is 24 hours, old is accepted; while
                // track info is shown or being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L; // 24 hours
                loadPlaylist(maxAge);
            } else {
                // The list is built from the title, description, type and file arrays with repeat
                // OFF; playlist and audioService are both still null here, so getPlaylistMode
                // returns SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio1041/radio_playlist_11";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio1041_track_files,
                        R.array.Radio1041_track_titles, R.array.Radio1041_track_descriptions, R.array.Radio1041_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.detailActivityClassName = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        } else {
            // On a fresh launch while the manager is busy the expandable flags are computed here;
            // after a recreation the values restored from the bundle are kept.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio1041_track_types, R.array.Radio1041_track_files);
            }

            // An expansion already running shows its progress, or marks it pending until the menu
            // exists.
            if(Radio1041_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the user adjust the volume with the device volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad layout; onDelayedAdLoad repeats this call
        // later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color has arrived yet, so the toolbar theme decides the accent color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; both the OK button and cancelling the info dialog clear
        // showingTrackInfo, so a recreation does not reopen it.
        Dialog dlg = null;
        switch(id) {
        case Dialogs.TRACK_INFO_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case Dialogs.GETTING_TRACK_INFO_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch task and removes the dialog, so the
            // next showDialog builds a fresh one and onPrepareDialog starts a new fetch; without a
            // task, cancelling does nothing extra.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(Dialogs.GETTING_TRACK_INFO_ID);
                    }
                }});

            dlg = progressDialog;
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. For the info dialog it fills the title, or a
        // placeholder when empty, and shows each of artist, album, year, stream details and
        // description only when non-empty, hiding its heading, divider and text otherwise.
        super.onPrepareDialog(id, dialog);
        String data = null;

        switch(id) {
        case Dialogs.TRACK_INFO_ID:
            // Returns early when the dialog is not meant to be showing or its view has not been
            // inflated yet.
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                data = trackInfoTitle;
                if (data != null && data.length() > 0) {
                    view.setText(data);
                } else {
                    view.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a post, after the new description has
                    // been laid out, so a restored trackInfoScrollY can reach below the first
                    // screen.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            break;

        // Preparing the progress dialog is what starts a fetch, so showing GETTING_TRACK_INFO_ID
        // is how callers ask for track info. Live streams download from their URI, assets are read
        // from the playlist's folder, and any other item goes through RemoteInfoTask.
        case Dialogs.GETTING_TRACK_INFO_ID:
            if(pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                if(item.type.isLiveStream()) {
                    // isDifferentHtml is false for a null URI or one equal to lastBadHtml; then
                    // the dialog shows only the basic info without downloading.
                    boolean needGetContent = isDifferentHtml(item.uri);
                    if(needGetContent) {
                        pendingTrackInfoItem = item;
                        Radio1041TrackInfoDownloadListener callback
                            = new Radio1041TrackInfoDownloadListener(this, item);
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    AssetTrackInfoCallback callback
                        = new AssetTrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

                        } catch (IOException e) {
                            // When the asset cannot be opened the task and item are cleared and
                            // the failure runnable is posted, so the basic info is shown after
                            // this preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new AssetTrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared by a cancel, a posted
                // runnable removes the dialog and shows an error toast.
                if(handler != null) {
                    handler.post(new NoTrackInfoItem(this));
                }
            }
            break;

        default:
            break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int buttonColor) {
        // -1 means no primary swatch color; any other value becomes the background of the controls
        // bar before the button color is applied.
        if(primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(buttonColor);
    }

    /**
     * The accent is the supplied button color, otherwise the toolbar theme's color when that theme
     * attribute resolves; with neither, accentColor keeps its previous value. Example: buttonColor
     * -1 and a theme id of 0 leave accentColor unchanged and make toolbarTextColor equal to it.
     */
    private void applyToolbarTheme(int buttonColor) {
        if(buttonColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Use the accent of the toolbar theme when no color was supplied
                buttonColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
                accentColor = buttonColor;
            }
        } else {
            accentColor = buttonColor;
        }
        toolbarTextColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }

        // Play, pause and stop are tinted with the accent, and the title and current time texts
        // take the same color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // For expandable playlists the list is saved unless the manager is already saving or
        // expanding; an expansion saves its own result.
        if(playlistExpandable) {
            if(!Radio1041_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes a running cache pass stop at its next item and skip its redraw.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also triggers the unbind, so a binding that never connected is released
        // too.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onStart() {
        // Binds to the audio service with player type 3 and registers the three local receivers;
        // each receiver is created only when null, and onStop nulls them, so every start registers
        // exactly one of each.
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
        // then fills audioService.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindReq = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            bindReq.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(bindReq, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Broadcast receivers above may not have been called yet.
        syncPlaybackUi();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so restoreListPosition finds it after any
        // return to the list.
        super.onPause();

        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expandable playlist rereads the manager's status: EXPANDED triggers
        // another expansion, SAVED triggers a load accepting up to 24 hours of age, and any other
        // status does nothing.
        if(playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus state = Radio1041_PlaylistManager.readStatus(this);
            if(state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // milliseconds
            }
        }
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped before super.onDestroy, so
        // no late callback reaches the old service through this activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        stopTimeBlinker();
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action; an id of -1 and unknown
        // groups go to the superclass.
        int track = item.getItemId();
        if(track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // Groups 1 to 3 set ringtone, notification or alarm sound, each behind its allowed
            // flag. With settings writable the storage permission step follows; otherwise the user
            // is first sent to the system settings screen, with group and track kept in the
            // pending fields.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, track);
                } else {
                    requestWriteSettingsPermission(1, track);
                }
            }
            break;

        case 2:
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, track);
                } else {
                    requestWriteSettingsPermission(2, track);
                }
            }
            break;

        case 3:
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, track);
                } else {
                    requestWriteSettingsPermission(3, track);
                }
            }
            break;

        // Sharing sends plain text built from the selected track, falling back to the app name
        // when the built text is empty; a missing item or playlist shows an error toast instead.
        case 4:
            Intent share = null;
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem podcast = playlist.getItem(track);
                    if (podcast != null) {
                        String text = buildNowPlayingText(podcast);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share != null) {
                    startActivity(share);
                }
            }
            break;

        // Storing the item and showing the progress dialog is enough, since onPrepareDialog starts
        // the fetch.
        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if(audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(Dialogs.GETTING_TRACK_INFO_ID);
                }
            }
            break;

        // Download then play, only for remote items that are not live streams. A PendingIntent for
        // the service's play action carries the track, playlist id, manager prefix, title and a
        // nested PendingIntent that reloads the saved playlist; each PendingIntent takes a fresh
        // code from RequestCodes.next so they do not replace one another.
        case 11: // Download -> play
            if (playlist != null) {
                AudioItem target = playlist.getItem(track);
                if(target != null && target.isRemote() && !target.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist queue = playlist;
                    String title = target.title;

                    Intent playAction = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this, AudioService.class);
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                    if(queue != null) {
                        playAction.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", queue.id);
                    }
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Radio1041_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playAction.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
                    }
                    Intent load = Radio1041_PlaylistManager.newLoadIntent(this, "Radio1041_playlist.json");
                    playAction.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), load, 0));
                    PendingIntent intent = PendingIntent
                        .getService(this, requestCode, playAction, 0);
                    if (intent != null) {
                        // With the cache service bound it is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY true and the play
                        // intent attached.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(target.uri, false, true, intent);
                        } else {
                            Intent downloadAction = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadAction.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", target.uri);
                            downloadAction.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            downloadAction.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadAction);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio1041");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download uses the same remote, non-live check, with AUTOPLAY false on the intent
        // route.
        case 12: // Download
            if (playlist != null) {
                AudioItem target = playlist.getItem(track);
                if(target != null && target.isRemote() && !target.type.isLiveStream()) {
                    if(audioCacheService != null) {
                        audioCacheService.download(target.uri, false);
                    } else {
                        Intent downloadAction = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadAction.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", target.uri);
                        downloadAction.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                        startService(downloadAction);
                    }
                }
            }
            break;

        // Cancel needs the bound cache service; without it the menu choice does nothing.
        case 13: // Cancel download
            if(playlist != null && audioCacheService != null) {
                AudioItem target = playlist.getItem(track);
                if(target != null) {
                    audioCacheService.cancelDownload(target.uri);
                }
            }
            break;

        // Both groups play the chosen track and record a play event.
        case 14:
        case 15: // Play
            playTrack(track);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio1041");
            break;

        // Pause, stop and reset act on the service only when it holds this list and the chosen
        // track is the list's current index.
        case 16: // Pause playback
            if(audioService != null && playlist != null) {
                boolean samePlayable = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(track);
                if(samePlayable) {
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAction);
                }
            }
            break;

        case 17: // Stop playback
            if(audioService != null && playlist != null) {
                boolean samePlayable = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(track);
                if(samePlayable) {
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }
            }
            break;

        // Reset seeks the service to 0 when the chosen track is the one in use, and clears the
        // stored progress in the cache service either way when that service is bound; the list is
        // redrawn only when something changed.
        case 18: // Reset playback position
            if(audioService != null && playlist != null) {
                boolean refresh = false;
                boolean samePlayable = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(track);
                if(samePlayable) {
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                    }
                    refresh = true;
                } else {
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        refresh = true;
                    }
                }
                if(refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Delete goes to the bound cache service directly, or as a DELETE intent with the track's
        // URI when it is not bound.
        case 19: // Delete cached file
            if(playlist != null) {
                AudioItem target = playlist.getItem(track);
                if(target != null) {
                    if(audioCacheService != null) {
                        audioCacheService.deleteCachedFile(target.uri);
                    } else {
                        Intent deleteService = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteService.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", target.uri);
                        startService(deleteService);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before expanding, so the list scrolls back to the same
            // place when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio1041");
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // While the service is active the text is built from its now-playing title, skipping
            // the "no track" string, followed by the current item's URI when that item is remote.
            // Example: title "Song" with a remote item gives the listening-to text for "Song", a
            // space, then the URI.
            if(audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem current = audioService.getCurrentItem();
                if(current != null && current.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With no usable text from the service or the list, the app name is used.
            if(text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // The shuffle items change the mode without setting handled, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if(audioService != null) {
                Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopAction);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPermissionAction holds the track index saved by setRingtoneWithPermission; a
        // denied or empty result sets nothing.
        switch(requestCode) {
        // The request codes are the menu groups 1 to 3. The pending values are cleared afterwards
        // whatever the outcome.
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionAction = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; the next onPause
        // clears it again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // The pending item is stored only when non-null. The scroll offset is read from the live
        // scroll view only while the info dialog is showing; otherwise no offset is written and
        // onCreate restores 0.
        super.onSaveInstanceState(saveState);

        if(pendingTrackInfoItem != null) {
            saveState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        saveState.putString(LAST_BAD_HTML, lastBadHtml);
        saveState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                saveState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        saveState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        saveState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the banner load done in onCreate once the superclass signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the settings screen opened by requestWriteSettingsPermission.
        // When settings are now writable and a request is pending, the storage permission step
        // runs with the stored group and track; otherwise the pending values are cleared.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionCode != -1 && pendingPermissionAction != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionAction);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlaybackActiveForPlaylist() {
        // True only when the service is bound, a playlist exists and isSamePlaylist matches it
        // with the service's list; most playback UI updates check this first.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON playlist no older than maxAge; the answer comes
        // back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
        Intent load = new Intent("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.action.LOAD", null, this,
                Radio1041_PlaylistManager.class);
        load.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1041_playlist.json");
        load.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    @Override
    public void onItemClick(int track) {
        // Negative positions are ignored; any other row click plays that track and records a play
        // event.
        if(track >= 0) {
            playTrack(track);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio1041");
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // May be called from a task callback, so the task state is cleared at once and all dialog
        // work is posted to the handler. For a real result the song title follows the item title
        // after a blank line, and the stream section lists status, listeners, peak, maximum and
        // bitrate on separate lines.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Remove the previous progress dialog
                    removeDialog(Dialogs.GETTING_TRACK_INFO_ID);

                    String shoutcast = "";
                    // The result is compared by reference with DownloadResult.empty(), so only the
                    // shared empty object counts as no download.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        shoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set empty so onPrepareDialog hides those sections
                    // for streamed items.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO_ID);
                    isDifferentHtml(item.uri);
                }});
        }
    }

    /**
     * Passes both outcomes to showTrackInfo; a failure passes the empty result, so the dialog
     * shows only the item's title and description.
     */
    private static class DownloadTrackInfoCallback
        implements Downloader.DownloadListener
    {
        Radio1041 owner;
        AudioItem item;

        public DownloadTrackInfoCallback(Radio1041 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        public void onFailure()
        {
            owner.showTrackInfo(item, DownloadResult.empty());
        }

        @Override
        public void onDownloadComplete(DownloadResult result)
        {
            owner.showTrackInfo(item, result);
        }
    }

    /**
     * Clears the owner's task and pending item on either outcome, then posts a success or failure
     * runnable so the dialog work runs through the owner's handler.
     */
    private static class AssetTrackInfoCallback
        implements TrackInfoTask.Listener
    {
        Radio1041 owner;
        AudioItem item;

        public AssetTrackInfoCallback(Radio1041 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        public void onFailure()
        {
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;
            if(owner.handler != null) {
                owner.handler.post(new AssetTrackInfoFailure(owner, item));
            }
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year)
        {
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;
            if(owner.handler != null) {
                // The array order is title, album, artist, year, and AssetTrackInfoSuccess reads
                // it by those indexes.
                owner.handler.post(new AssetTrackInfoSuccess(owner, item, new String[] { title, album, artist, year }));
            }
        }
    }

    /**
     * Fills the dialog fields from the asset data: index 0 title, 1 album, 2 artist, 3 year; the
     * stream section is left empty so it is hidden.
     */
    private static class AssetTrackInfoSuccess
            implements Runnable
    {
        AudioItem item;
        String[] audio;
        Radio1041 owner;

        public AssetTrackInfoSuccess(Radio1041 owner, AudioItem item, String[] audio)
        {
            this.owner = owner;
            this.item = item;
            this.audio = audio;
        }

        @Override
        public void run()
        {
            // Remove the progress dialog
            owner.removeDialog(Dialogs.GETTING_TRACK_INFO_ID);
            // Show track info
            owner.trackInfoTitle = audio[0];
            owner.trackInfoShoutcast = "";
            owner.trackInfoArtist = audio[2];
            owner.trackInfoAlbum = audio[1];
            owner.trackInfoYear = audio[3];
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.showDialog(Dialogs.TRACK_INFO_ID);
            owner.isDifferentHtml(item.uri);
        }
    }

    /**
     * Falls back to the basic track info by calling showTrackInfo with the empty result.
     */
    private static class AssetTrackInfoFailure
            implements Runnable
    {
        AudioItem item;
        Radio1041 owner;

        public AssetTrackInfoFailure(Radio1041 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run()
        {
            // Fall back to the basic track info
            owner.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Removes the progress dialog and tells the user no item could be read.
     */
    private static final class NoTrackInfoItem
            implements Runnable
    {
        private Radio1041 owner;

        public NoTrackInfoItem(Radio1041 owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            // Remove the progress dialog
            owner.removeDialog(Dialogs.GETTING_TRACK_INFO_ID);
            Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int track) {
        // Sets the list's current index, then plays only when the adapter has an item at that
        // index and the service is bound; the play intent carries the index.
        boolean isPlaylist = false;
        if(playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter listView = (PlaylistAdapter) recyclerView.getAdapter();
        if(listView != null) {
            AudioItem target = listView.getItem(track);
            if(target != null) {
                isPlaylist = true;
            }
        }

        if(isPlaylist && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAction.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
            startService(playAction);

            // Nulling the cached title view makes syncPlaybackUi fetch the title from the service
            // again, since it only sets the title while that field is null.
            trackTitleView = null;
            // When the service is not connected the play intent itself is used to bind, and the
            // connection callback later syncs the controls.
            if(!serviceBound) {
                bindRequested = true;
                bindService(playAction, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void expandPlaylist() {
        // Sets a freshly built playlist, carrying the current shuffle mode and repeat OFF, as the
        // manager's current one, then asks the manager to expand it from the resource arrays and
        // save the result; PLAYLIST_EXPANDED or ERROR reports back, and the refresh progress shows
        // meanwhile.
        Intent expand = new Intent("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio1041_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio1041/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = getClass().getName();
        Radio1041_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Radio1041_track_files);
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio1041_track_titles);
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio1041_track_descriptions);
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio1041_track_types);
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1041_playlist.json");
        expand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on the first call and only swaps its playlist afterwards, then
        // restores the saved scroll position.
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio1041);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listView = (PlaylistAdapter) recyclerView.getAdapter();
            if(listView != null) {
                listView.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // The same autoplay rule as the service connection, applied only when the service is
        // already bound: play only if it is stopped, or paused on another list. The explicit track
        // is cleared after one try, and autoPlayOnStart is cleared whenever either kind of
        // autoplay was tried.
        if(playlist != null && audioService != null) {
            boolean autoPlayed = false;

            if(autoPlayTrack >= 0) {
                autoPlayed = true;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_AUTOPLAY_TRACK;
            } else if(autoPlayOnStart) {
                autoPlayed = true;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            if(autoPlayed) {
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL; the PLAYLIST_MODE
     * preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // The current playlist's repeat mode, OFF when there is none, so a load or expand keeps it
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylists(Playlist newPlaylist) {
        // Hands the new playlist to the service. When the service's list differs from the one
        // shown and is not the same list as the new one, it returns without handing anything over.
        // Otherwise the current index is carried over: the service list's own index when its item
        // is the one playing, else the playing item found in the new list by identity, then by
        // URI.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureInitialized();
                if(!current.matches(playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if(playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // untouched.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list so its rows show the
                // same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFilePresent(String name) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the path the cache service gives for that name must exist.
        return audioCacheService != null && name != null && name.length() > 0
                && new File(audioCacheService.getFilePath(name)).exists();
    }

    private void startTimeBlinker() {
        // The blinker starts only once the time view exists, and the view is made visible so
        // blinking starts from a shown state.
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlinker() {
        if(timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    private void resetProgress() {
        // Looks up the seek bar if it was dropped by onStop, then sets it and the time text to
        // zero.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so it is set before the
        // SAVE service starts.
        Intent save = new Intent("com.mivorio.dev5592.app130677.Radio1041.PlaylistManager.action.SAVE", null, this,
                Radio1041_PlaylistManager.class);
        save.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1041_playlist.json");
        Radio1041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void restoreListPosition() {
        // Scrolls to the stored first row, 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // NO_POSITION, as for an empty list or a row taller than the screen, is stored as 0. The
        // playback state name and current index are stored with it, and commit writes them
        // synchronously.
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt(LIST_INDEX, listIndex);
                    if(playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        // With the menu item present its action view is expanded and nothing stays pending;
        // otherwise refreshInProgress records that the progress is still to be shown.
        boolean pending;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        // Always clears the pending flag, even when there is no menu item to collapse.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the readable name for the three ringtone types; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Checks storage, playlist, a valid track and that the item is not a live stream, and refuses
     * the ringtone type on devices without telephony; only then it starts SetRingtoneService with
     * the item, its folder and the type. Each failure shows its own toast.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem podcast = null;
                if(playlist.isValidIndex(track)) {
                    podcast = playlist.getItem(track);
                }
                if (podcast != null) {
                    if(podcast.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", podcast);
                        ringtone.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step, for storage writing. Without the permission, a rationale dialog asks
     * first when the system says one should be shown and then requests it, or the request goes out
     * directly; with it, the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingPermissionCode = type;
        pendingPermissionAction = track;
        // The request code is the menu group, which lets onRequestPermissionsResult pick the
        // ringtone type.
        if(ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio1041.this, new String[] { WRITE_EXTERNAL_STORGE }, pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionAction = -1;
                            break;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionCode = -1;
                            pendingPermissionAction = -1;
                        }
                    });
            } else {
                // The group number is the request code, so onRequestPermissionsResult can pick the
                // ringtone type for it.
                ActivityCompat.requestPermissions(Radio1041.this, new String[] { WRITE_EXTERNAL_STORGE }, type);
            }

        } else {
            // Pending values are cleared because nothing is waiting for a callback.
            switch(type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionCode = -1;
            pendingPermissionAction = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int track) {
        // First permission step: explains why, then opens the system screen for changing system
        // settings for this app with request code 50, which onActivityResult checks. Declining or
        // cancelling clears the pending group and track.
        pendingPermissionCode = type;
        pendingPermissionAction = track;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingPermissionAction = -1;
                    break;
                }
            }}, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionCode = -1;
                    pendingPermissionAction = -1;
                }});
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener actionListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean isPhoneCapable() {
        // A null telephony manager counts as phone capable; only PHONE_TYPE_NONE makes this false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 settings writing needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showToast(String message) {
        // One Toast is reused, so repeated messages replace the shown text instead of queueing;
        // null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isDifferentHtml(String html) {
        // False for a null value or one equal to lastBadHtml.
        boolean different = html != null && !html.equals(lastBadHtml);
        return different;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the saved state still
        // holds the latest title.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        // Applies the mode to the service and to the playlist, stores its name in preferences, and
        // shows a toast only for non-empty text; the menu items pass null, so they show none.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        // The mode is written to both the activity's playlist and the service's list object, which
        // may be the same object, and then stored in preferences.
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this list. Example: the service
        // playing another screen's list gives the play button.
        boolean showPause = playing && isPlaybackActiveForPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String buildNowPlayingText(AudioItem podcast) {
        // Builds the share text. Example: title "T", artist "A", no album, year "Y" gives "T (A,
        // Y)"; a remote item adds a space and its URI; an item without a title uses its URI alone.
        // The result is wrapped in the listening-to string.
        String playing = "";
        if (podcast != null) {
            String title = podcast.title;
            if (title != null && title.length() > 0) {
                String artist = podcast.artist;
                String album = podcast.album;
                String year = podcast.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                playing = podcast.isRemote() ? (title.length() > 0 ? title + " " : title) + podcast.uri : title;

            } else if (podcast.uri != null && podcast.uri.length() > 0) {
                playing = podcast.uri;
            }
        }
        return getString(R.string.listening_to, playing);
    }

    private void syncPlaybackUi() {
        // Acts only when the service is on this list. While active, the title is set only if the
        // view field is null, the time comes from the service position, and the updater is posted
        // when playing; while inactive the time shows 0:00.
        if(audioService != null && isPlaybackActiveForPlaylist()) {
            if(audioService.isActive()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Constants
    private final static String WRITE_EXTERNAL_STORGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Ids passed to showDialog; onCreateDialog hands any other id to the superclass.
     */
    private static final class Dialogs {
        static final int TRACK_INFO_ID = 2;
        static final int GETTING_TRACK_INFO_ID = 3;
    }
}
