/*
 * Shows one podcast's episode list in a RecyclerView and drives playing, downloading, sharing and
 * ringtone setting for its tracks. The work goes through two bound services: AudioService plays
 * audio, and AudioCacheService tracks downloaded files and resume positions. onStart binds both
 * services and registers four local broadcast receivers, and onStop releases all of them, so
 * either service reference may be null between those calls and the code null-checks before using
 * them. The playlist is either built straight from resource arrays or, when it is expandable,
 * loaded or expanded by the playlist manager service, which answers by broadcast;
 * PlaylistManagerReceiver then adopts the new playlist, syncs it with the audio service and
 * redraws the list. A CacheSyncTask reconciles cache entries with files on disk and with the
 * playing track whenever a service connects or a cache file finishes loading.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.AdvanceReason;
import com.mivorio.dev5592.app130677.Playlist.PlaylistSource;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1619463630_d22cef424b extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Static, so every instance of this screen shares it; while false, onCreateItemContextMenu
     * adds neither download entry (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker that isParentReachable queries with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, such as an error message from the audio service; saved as
     * "StatusText" so the title line shows the same text after recreation.
     */
    private String statusText;
    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and it is also handed
     * to AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request type (1, 2 or 3) and the playlist row it targets. They are kept
     * while the settings screen or a permission dialog is open, so the action can resume
     * afterwards; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused for the shuffle and repeat messages, so a quick second tap replaces
     * the shown text instead of queueing another toast.
     */
    private Toast toast = null;
    private int highlightColor = -536870913;
    private int highlightTextColor = -536870913;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrackAt set it back to null, so the next
     * write looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Target of progressUpdater and POSITION_CHANGED broadcasts; while it is null, both skip
     * position updates. onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * audioServiceBinding is set before bindService is called, and audioServiceBound once the
     * connection arrives. onStart binds only when both are false, so a bind already in progress is
     * not issued again there. onStop unbinds if either one is true.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both hold
     * the same playlist, and by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private CacheStatusSource cacheList;

    /**
     * Bound cache service, or null before it connects and after onStop. The binding flags follow
     * the same pattern as the audio service flags above.
     */
    private AudioCacheService audioCache;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Most recently started sync task; onStop cancels it. A new one is created each time a service
     * connects or a cache file is loaded.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate context menu groups 1, 2 and 3; while a flag is false, selecting that group
     * does nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled controls the per-row share entry (group 4) and its handler; shareMenuEnabled
     * decides whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each run of the blink task flips the time label between visible and invisible, using
     * blinkVisible to remember which state comes next.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private final Handler handler = new android.os.Handler();
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True when the playlist has to come from the playlist manager (loaded from JSON or expanded)
     * rather than being built from the arrays. It is saved across recreation and decides whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready; it is
     * cleared after the first place that acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the activity is handing over a retained instance for a configuration change;
     * reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshMenuItem is null until the menu is created, or when the refresh item has been
     * removed. refreshAnimating remembers a spinner request made before the item existed.
     * needsRefresh decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needsRefresh;

    // info dialog state
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, restored by a posted scrollTo after the dialog is rebuilt.
     */
    int trackInfoScrollY;
    /**
     * The info fetch that is running, if any. Cancelling the progress dialog cancels it, and so
     * does onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info dialog is being prepared. onPrepareDialog(3) reads it to start the fetch,
     * and it is saved as "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * A uri compared by isNewBadHtml. When a live stream's uri equals it, the info download is
     * skipped and an empty result is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start; -1 means no autoplay was asked
     * for.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service, so the service can still be null
            // after this line; the check below covers that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds
                // the same playlist, the activity adopts the service's instance instead, so both
                // share one current index and playback state, and the adapter is pointed at it. A
                // service holding a different, non-empty playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // With both the playlist and the service known, cache states can be matched
                // against what is playing.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // For example, a service paused on this same playlist keeps its position and is
                // not restarted at track 0.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack takes priority over autoPlayPending. Both are cleared even when
                // the service was busy, so an autoplay request is acted on at most once.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track is shown or hidden against the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays until onStop or
            // onDestroy drops it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Selects the shared cache file, then loads this screen's own cache file unless the
            // service has already marked it loaded. onStart repeats the same pair when the service
            // is already bound.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked("Podcast_1619463630_d22cef424b_cache.dat");
            // Marks the audio service active again if it is playing this playlist, now that cache
            // state is available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Gives the adapter the cache service as its status source, so rows can show
                // download and progress state.
                adapter.setCacheStatusSource(audioCache);
            }
            // A cache sync is started here as well as in the audio connection, because either
            // service can connect first.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Detaches the adapter from the cache, so rows stop reading a service that is gone.
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Copies the service position into the seek bar and the time label, writing "0:00" when the
     * position is -1. It re-posts itself on the seek bar every 1000 ms only while the service is
     * playing, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // The time view is looked up on first use and then cached in the field.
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Opens the episode detail screen for the tapped row; a negative index is ignored. The
     * playlist object is handed over through the manager's static setCurrentPlaylist, while the
     * intent carries only TRACK_INDEX. The launch is wrapped in an ActivityLaunchAction and passed
     * to AdLoader.showInterstitial rather than started here.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast_1619463630_d22cef424b_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);
        Podcast_1619463630_d22cef424b_PlaylistManager.setCurrentPlaylist(playlist);
        final ActivityLaunchAction action = new ActivityLaunchAction(this, episodeIntent);
        AdLoader.showInterstitial(this, action);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCache != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    String uri = item.uri;
                    CacheState state;
                    // Download entries need a cache state other than QUEUED, DOWNLOADING,
                    // DOWNLOADED and PLAYING, and download-and-play is also hidden while
                    // STREAMING. For example, a STREAMING item gets only "Download" (group 12),
                    // while an item in state NONE gets both 11 and 12.
                    boolean canDownload = audioCache != null && (state = audioCache.getState(uri)) != CacheState.QUEUED
                            && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCache.getState(item.uri) != CacheState.STREAMING) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the cache reports DOWNLOADING.
                boolean isDownloading = audioCache != null && audioCache.getState(item.uri) == CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState;
                // Stream is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED
                // or PLAYING, so a QUEUED item can still be streamed.
                boolean canStream = audioCache != null && (streamState = audioCache.getState(item.uri)) != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // The row counts as current only when the service holds this same playlist and the
                // row is that playlist's current index.
                boolean atCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (atCurrent && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the current row to be playing or paused, and rewind needs a position
                // above 0. For other rows, rewind appears when the cache holds a stored resume
                // position above 0.
                if (atCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean atCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // This branch reads the playback state kept on the playlist, not the service's
                // live state.
                PlaybackState playbackState = playlist.playbackState;
                // Play is hidden only for the current row while it is Playing; a paused current
                // row is offered play again.
                if (!atCurrent || playbackState != PlaybackState.Playing) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (atCurrent) {
                    if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != PlaybackState.Stopped) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache reports the file as downloaded.
                if (item != null && audioCache.isDownloaded(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Callers pass
     * RequestCodes.next() so that each call gets its own PendingIntent; Android would otherwise
     * return an earlier one that matches on action and component, with its old extras.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, int trackIndex, final String title, int requestCode) {
        final Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, and the title if it is
     * non-empty. It also carries a PendingIntent that starts the manager's load of the playlist
     * JSON file, stored as PLAYLIST_LOAD_INTENT.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast_1619463630_d22cef424b_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast_1619463630_d22cef424b_PlaylistManager.buildLoadIntent(context, "Podcast_1619463630_d22cef424b_playlist.json");
        // Each call takes a fresh request code, so every load PendingIntent stays distinct.
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri", dropping each part that is missing,
     * and then wraps it in R.string.listening_to. For example, title "Ep 1", no album, artist
     * "Ann", empty date and uri "u1" give "Ep 1 (Ann) u1". With no title the uri alone is used;
     * with neither, listening_to receives an empty string.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            final String uri = item.uri;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.date;
                final boolean albumOK = album != null && album.length() > 0;
                final boolean artistOK = artist != null && artist.length() > 0;
                final boolean yearOK = year != null && year.length() > 0;
                if (albumOK || artistOK || yearOK) {
                    title += " (";
                    if (albumOK) {
                        title += album;
                        if (artistOK) {
                            title += ", " + artist;
                        }
                        if (yearOK) {
                            // The date string is parsed by DateParser and then shown as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (artistOK) {
                        title += artist;
                        if (yearOK) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (yearOK) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is appended after the title part and its separating space.
                title += uri;
                shareText = title;
            } else if (uri != null && uri.length() > 0) {
                shareText = item.uri;
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Each control is sent as a startService intent that uses the service's own action
            // string and class, so it reaches the running instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist, play starts at index 0.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast_1619463630_d22cef424b");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // Without a playlist at all, a toast explains why nothing happened.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. Only the playlist's mode changes here, and the shared toast
            // reports the new mode.
            ShuffleMode mode = getPlaybackOrder();
            String message;
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // A null playlist or a null repeat mode counts as OFF, so the cycle goes OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF.
            RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            AudioItem selected;
            Intent serviceIntent;
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings permission is checked first. When it is missing, the settings
                    // screen flow runs and resumes through onActivityResult; otherwise the storage
                    // permission step runs at once.
                    if (ringtonePermitted) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, position);
                        } else {
                            runStoragePermissionAction(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationPermitted) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, position);
                        } else {
                            runStoragePermissionAction(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmPermitted) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, position);
                        } else {
                            runStoragePermissionAction(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            selected = playlist.getItem(position);
                            if (selected != null) {
                                String shareText = describeItem(selected);
                                // Falls back to the app name when no share text could be built.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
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
                case 6:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to pick and start the info task.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                            // A fresh request code gives each download-and-play its own
                            // PendingIntent, so an earlier request's track index is not reused.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, selected.title, requestCode);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // With the cache bound the download is started directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true and the play PendingIntent, and startService starts the
                                // cache service if it is not running.
                                if (audioCache != null) {
                                    audioCache.startDownload(selected.uri, false, true, pendingIntent);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1619463630_d22cef424b");
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        // Live streams and non-remote items are skipped, so only remote files are
                        // queued.
                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                            if (audioCache == null) {
                                serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCache.download(selected.uri, false);
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCache != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCache.cancelDownload(selected.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Stream (14) and play (15) both go through playTrackAt, which also sends the
                    // stored resume position.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1619463630_d22cef424b");
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when this row is the service's current
                        // track of this same playlist. The service is marked active before the
                        // action is sent.
                        final boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isPlayingPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isPlayingPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isPlayingPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // On the current row, rewind seeks playback to 0 and also clears the
                            // stored progress. On any other row only the stored progress is
                            // cleared, so the next playTrackAt sends SEEK_TO 0.
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCache != null) {
                            changed = true;
                            audioCache.setProgress(playlist.getUri(position), 0);
                        }
                        // Rows are redrawn only when a progress value actually changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            // Without a bound cache, the delete goes out as a DELETE intent to the
                            // cache service.
                            if (audioCache == null) {
                                serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                                startService(serviceIntent);
                            } else {
                                audioCache.deleteCachedFile(selected.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reached by groups 1 to 4 after their break, so those selections also count as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1619463630_d22cef424b_activity_title);

        // fresh is true only on a first launch; recreation after rotation passes a saved bundle.
        final boolean fresh = savedInstanceState == null;
        boolean hadTrackInfoOpen = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so RecyclerView can skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // These keys mirror onSaveInstanceState; "LastBad7Html" is read under the same spelling it
        // is saved with.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means an info fetch was in flight; loadPlaylist below is
            // then called with a maximum age of 0.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hadTrackInfoOpen = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // Autoplay is read only on a fresh start, so a rotation does not restart the requested
            // track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // True while the manager is already loading; in that case nothing is built or requested
        // here and the broadcast receiver fills in the playlist.
        boolean hasStoredPlaylist = Podcast_1619463630_d22cef424b_PlaylistManager.isLoading(this);
        if (!hasStoredPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1619463630_d22cef424b_track_types, R.array.Podcast_1619463630_d22cef424b_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1619463630_d22cef424b/podcast_playlist_123";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Podcast_1619463630_d22cef424b_track_files, R.array.Podcast_1619463630_d22cef424b_track_titles, R.array.Podcast_1619463630_d22cef424b_track_descriptions, R.array.Podcast_1619463630_d22cef424b_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b_Episode";
                // The playlist is built synchronously and shown before either service is bound, so
                // the adapter may start without a cache status source.
                playlist = builder.build();
                refreshTrackList();
            } else {
                needsRefresh = true;
                // 86400000 ms is 24 hours. The maximum age drops to 0 when the info dialog was
                // open or its fetch was pending.
                loadPlaylist(!showingTrackInfo && !hadTrackInfoOpen ? 86400000L : 0L);
            }
        } else {
            if (fresh) {
                // On a fresh start during a load, the chained assignment sets needsRefresh and
                // playlistExpandable to the same result.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1619463630_d22cef424b_track_types, R.array.Podcast_1619463630_d22cef424b_track_files);
            }
            // Brings the refresh spinner back if an expand is still running from before.
            if (Podcast_1619463630_d22cef424b_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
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


        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;


        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        boolean hasHandledItem = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.goto_current_track: {
                // Opening the current track needs the service to hold this playlist with a valid
                // current index; otherwise a toast says there is no current track.
                boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                if (isPlayingPlaylist && index != -1) {
                    intent = new Intent(this, Podcast_1619463630_d22cef424b_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast_1619463630_d22cef424b_PlaylistManager.setCurrentPlaylist(playlist);
                    break;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the list returns to the same
                // row once the refreshed playlist is shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1619463630_d22cef424b");
                break;
            }
            case R.id.share: {
                String shareText = "";
                // An active service supplies its now-playing text plus the current item's uri; the
                // no_track placeholder text is left out. Otherwise the playlist's current item is
                // described, and if that still gives nothing, the app name is used.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                hasHandledItem = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                hasHandledItem = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    hasHandledItem = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    hasHandledItem = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    hasHandledItem = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default: {
                hasHandledItem = false;
                break;
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
        boolean result = hasHandledItem || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; an earlier scrollTo would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // True when the uri differs from lastBadHtml; a matching uri skips the
                        // download and shows an empty result directly.
                        boolean hasGoodInfo = isNewBadHtml(item.uri);
                        if (hasGoodInfo) {
                            pendingItem = item;
                            Downloader.DownloadListener observer = new Podcast_1619463630_d22cef424bTrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(observer);
                            currentTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener receiver = new Podcast_1619463630_d22cef424bTrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            currentTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException x) {
                                x.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Dialog changes are posted so they run after onPrepareDialog
                                    // returns, not while dialog 3 is still being shown.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            dialog.dismiss();
                                            // If the asset cannot be opened, the info dialog still
                                            // opens showing only the title, with every other
                                            // section empty.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(receiver);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation once the fetch had ended,
                    // the progress dialog is simply closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean isPlayingPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            boolean visible = isPlayingPlaylist && index != -1;
            gotoCurrentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            final PlaylistStatus status = Podcast_1619463630_d22cef424b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // BIND_AUTO_CREATE creates the audio service if it is not running; the START action
            // and player type 2 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheStart = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache is started as a started service and then bound, so it keeps running after
            // onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(cacheStart);
            bindService(cacheStart, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked("Podcast_1619463630_d22cef424b_cache.dat");
        }

        if (audioCacheReceiver == null) {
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast_1619463630_d22cef424b_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // This runs before audioCache is set to null below, so the bound instance (or null if it
        // never connected) is passed in.
        AudioCacheService.requestSaveCache(this, audioCache);
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1619463630_d22cef424b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorTextPrimary) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    /**
     * Compares against "mounted", the value Environment reports when external storage is readable
     * and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }


    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist)
                return;
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the broadcast carries no position.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the uri belongs to this
     * playlist. LOADED for either of this screen's two cache files starts a new sync and redraws
     * the list. ERROR shows a toast when its message is non-empty.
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
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                final int index = uri != null && uri.length() > 0 && playlist != null ? playlist.indexOfUri(uri) : -1;
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1619463630_d22cef424b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the shared file and this screen's own cache file trigger a sync; loads of
                // other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1619463630_d22cef424b_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast_1619463630_d22cef424b.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a builder that has a name, modes and detail class
     * but no tracks added here, then sends EXPAND with the resource array ids and file name.
     * SAVE_AFTER_EXPANDING is true, so the result is also written to JSON. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1619463630_d22cef424b_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast_1619463630_d22cef424b/podcast_playlist_123";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b_Episode";
        Podcast_1619463630_d22cef424b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1619463630_d22cef424b_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1619463630_d22cef424b_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1619463630_d22cef424b_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1619463630_d22cef424b_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1619463630_d22cef424b_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when there is no TelephonyManager or the phone type is not NONE. setAsRingtone refuses
     * type 1 when this is false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.action.LOAD", null, this, Podcast_1619463630_d22cef424b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1619463630_d22cef424b_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the scroll position. Autoplay follows only when the audio service is already bound;
     * otherwise both autoplay fields are left for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast_1619463630_d22cef424b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheStatusSource(audioCache);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Here the track starts while the service is preparing, or paused on another playlist.
            // autoPlayTrack is cleared whether or not it was played.
            if (autoPlayTrack >= 0) {
                boolean atCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !atCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean atCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !atCurrent) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Uses the playlist's shuffle mode, otherwise the service's, otherwise SEQUENTIAL.
     */
    private ShuffleMode getPlaybackOrder() {
        ShuffleMode mode = null;
        if (mode == null) {


            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, defaulting to row 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Saves the first fully visible row, with -1 (no such row) stored as 0. It also stores the
        // playback state name and current index, and commits synchronously so the values are on
        // disk before the activity goes away.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The current index is set before the adapter lookup, so the adapter and service agree on the
     * row. A stored resume position of 0 or more is sent as SEEK_TO; a negative one sends none. If
     * the service is not bound yet, the same play intent is also used to bind it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                int progress = audioCache.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Also records the text in statusText, so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * May be called from an info task's callback. It clears the task fields at once, then does the
     * dialog work on the handler, which was created on the main thread with this activity. A
     * non-empty result adds the song title below the item title and builds the status, listener
     * and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        // A status other than 0 reads as online, and 0 as offline.
                        shoutcast.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
                        shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = shoutcast.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item itself; artist, album and year
                    // are blanked for this dialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache, a non-empty file name, and a file at the path the cache reports for
     * that name.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService cache = audioCache;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    // Copies the current track position and state from the service's playlist into the given one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist is not this activity's old playlist and is not the
                // same as the new one either, nothing is synced or handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is actually playing,
                    // the index is recovered by matching the item in the new playlist, then by its
                    // uri. For example, an item moved from row 2 to row 5 after a refresh is found
                    // again at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even if the
                // index could not be matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist is handed to the service even when the service had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Loaded and expanded playlists always start with repeat turned off.
     */
    private static RepeatMode playlistRepeatModeNone() {
        return RepeatMode.OFF;
    }

    /**
     * The write-settings check exists only from Android M (API 23) on; earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Records the pending type and row, then runs setAsRingtone at once if storage access is
     * granted, mapping type 1 to 1, 2 to 2 and 3 to 4. Otherwise it shows a rationale dialog or
     * asks for the permission directly with the type as request code, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void runStoragePermissionAction(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasWriteStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    setAsRingtone(index, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(index, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(index, 4);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed; it still holds the type recorded above.
                                ActivityCompat.requestPermissions(Podcast_1619463630_d22cef424b.this, new String[]{permission}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
    }

    /**
     * On OK, opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the ringtone flow. Cancel or dismiss clears the pending fields.
     */
    private void requestSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent launchPermissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        launchPermissionsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(launchPermissionsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, and the which argument tells them apart.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        runStoragePermissionAction(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and phone service for type 1. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
     * Only types 1, 2 and 4 have names, and any other type throws; the callers in this class pass
     * only those three.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * True only when both references exist and the service holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE". A
     * toast appears only for a non-empty message; the options menu passes null, so that path is
     * silent.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * The playlist travels to the manager through its static setCurrentPlaylist, set before the
     * SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.action.SAVE", null, this, Podcast_1619463630_d22cef424b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1619463630_d22cef424b_playlist.json");
        Podcast_1619463630_d22cef424b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with this playlist off the main thread and returns whether anything
     * changed; onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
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
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            final AudioCacheService audioCache = Podcast_1619463630_d22cef424b.this.audioCache;
            // Without a playlist or a bound cache there is nothing to reconcile, so the result is
            // false.
            if (playlist == null || audioCache == null) {
                if (playlist != null) {
                }
                return false;
            }
            final boolean isExternalReady = StorageUtils.isExternalStorageAvailable();
            final boolean queueEnabled = StorageUtils.isDownloadAllowed();
            boolean changed = false;
            if (audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem;
                if (isPlayingPlaylist) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    // When another playlist is playing, an empty item is compared instead, so no
                    // row of this playlist counts as current.
                    currentItem = AudioItem.empty();
                }
                int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCache.isTracked(uri)) {
                            CacheItem track = audioCache.getItem(uri);
                            // A pinned entry whose file is gone becomes unpinned. An unpinned
                            // DOWNLOADED entry is pinned if its file exists and reset to NONE if
                            // not. Unready external storage counts as a missing file.
                            if (track.pinned) {
                                boolean fileExists = isExternalReady && cachedFileExists(track.fileName);
                                if (!fileExists) {
                                    changed = true;
                                    audioCache.setPinned(uri, false);
                                }
                            } else if (track.state == CacheState.DOWNLOADED) {
                                boolean fileExists = isExternalReady && cachedFileExists(track.fileName);
                                if (fileExists) {
                                    audioCache.setPinned(uri, true);
                                } else {
                                    audioCache.setState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = track.state;
                            // When queueing is off or the entry is not QUEUED, a stale PLAYING or
                            // STREAMING mark on a row that is not the service's current track
                            // becomes STOPPED. A QUEUED remote, non-live item with queueing
                            // allowed has its download issued again.
                            if (!queueEnabled || state != CacheState.QUEUED) {
                                if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        audioCache.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCache.download(item.uri, false);
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state skips to the next
                        // row without marking a change.
                        if (isPlayingPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setState(uri, CacheState.STREAMING);
                                } else {
                                    audioCache.setState(uri, CacheState.PLAYING);
                                }
                            } else if (!audioService.isPaused()) {
                                continue;
                            } else {
                                audioCache.setState(uri, CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the pin and file checks run, and no playback
                // states are touched.
                int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCache.isTracked(uri)) {
                            CacheItem track = audioCache.getItem(uri);
                            if (track.pinned) {
                                boolean fileExists = isExternalReady && cachedFileExists(track.fileName);
                                if (!fileExists) {
                                    changed = true;
                                    audioCache.setPinned(uri, false);
                                }
                            } else if (track.state == CacheState.DOWNLOADED) {
                                boolean fileExists = isExternalReady && cachedFileExists(track.fileName);
                                if (fileExists) {
                                    audioCache.setPinned(uri, true);
                                } else {
                                    audioCache.setState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }


    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat off and the current shuffle
     * mode, sync it with the service and redraw the list; LOADED also saves it. NOT_LOADED falls
     * back to expanding. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: the new one is handed
                // to the service only if the service had none, or was playing the old one.
                boolean playCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = playlistRepeatModeNone();
                ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Podcast_1619463630_d22cef424b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = playlistRepeatModeNone();
                ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Podcast_1619463630_d22cef424b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast_1619463630_d22cef424b.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the spinner starts right away; otherwise refreshAnimating records
     * the request, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        final android.view.MenuItem refresh = refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refresh);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clearing refreshAnimating also stops a menu rebuild from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        final android.view.MenuItem refresh = refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        refreshAnimating = false;
    }

}
