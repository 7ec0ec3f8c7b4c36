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
 * Passes itself to PlaylistAdapter as all three listeners in refreshAdapter, so row clicks reach
 * onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Podcast_1619443086_af8070665e extends MivorioActivity
        implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * -1 means no theme index has been chosen yet; onCreate replaces it with
     * AppUtils.getAccentColor, and the value is then passed to AppUtils.getAppName when share text
     * falls back to the app name.
     */
    int themeIndex = -1;

    // Context menu groups.
    private static final int CONTEXT_SET_ALBUM_AS_RINGTONE = 1;
    /**
     * The three sound group ids also serve as the permission request codes passed to
     * requestPermissions and kept in pendingRequestCode, so onRequestPermissionsResult and
     * setRingtoneWithPermission switch on these same values; changing one changes both uses.
     */
    private static final int CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALBUM_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    // Context menu actions.
    private static final int CONTEXT_OPT_PLAY_DOWNLOADED_FILE = 11;
    /**
     * Each of these is passed as the group id to menu.add in onCreateItemContextMenu, while the
     * item id carries the playlist row index; onContextItemSelected reads them back with
     * getGroupId and getItemId.
     */
    private static final int CONTEXT_OPT_DOWNLOAD = 12;
    private static final int CONTEXT_OPT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_OPT_STREAM = 14;
    private static final int CONTEXT_OPT_PLAY_ITEM = 15;
    private static final int CONTEXT_OPT_PAUSE_ITEM = 16;
    private static final int CONTEXT_OPT_STOP = 17;
    private static final int CONTEXT_OPT_REWIND = 18;
    private static final int CONTEXT_OPT_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * audioCacheBinding marks a bind request in flight and audioCacheBound a live connection;
     * onStop unbinds when either is set and clears both.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheStatusSource cacheStatusSource;
    /**
     * Last text passed to showTrackTitle, saved in onSaveInstanceState so onCreate can put the
     * same text back on the title view after recreation.
     */
    private String statusText;
    /**
     * Filename handed to the playlist manager for load, save and expand; it must stay the same
     * across releases for saved playlists to be found again.
     */
    private final static String PLAYLIST_FILENAME = "Podcast_1619443086_af8070665e_playlist.json";
    /**
     * Cache file name loaded by the cache service after "audio_cache.dat" is made current; the
     * LOADED receiver reacts only to these two names.
     */
    private final static String CACHE_FILENAME = "Podcast_1619443086_af8070665e_cache.dat";

    private int toolbarColor;

    private TextView timeCurrentView;

    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it from
     * playlistExpandable, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Holds the refresh task started most recently; each new run replaces the reference, and
     * onStop cancels whichever task it holds at that moment.
     */
    private CacheRefreshTask cacheRefreshTask;

    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; it decides whether
     * onCreate asks the manager to load the list or builds it inline, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; it is null otherwise,
     * and the spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists; it is also saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode, so this initial
     * value only applies before the first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Key in this activity's private preferences for the first fully visible row, written by
     * saveListPosition and read by restoreListPosition.
     */
    private static final String PREF_PLAY_LIST_POS = "listIndex";

    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the service and the
     * playlist are ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private int positionUnset = -536870913;
    private int durationUnset = -536870913;
    /**
     * shareMenuShown decides whether onCreateOptionsMenu keeps the share action, while
     * shareEnabled controls the per-row share item and its handler.
     */
    private boolean shareMenuShown = true;
    private boolean shareEnabled = true;
    /**
     * While these stay false, the three sound cases in onContextItemSelected reach their break
     * without starting any permission step.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * Phase flag for blinkRunnable: each run shows or hides timeCurrentView according to it and
     * then flips it.
     */
    private boolean trackInfoVisible = false;

    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState to fill the fields and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog; onSaveInstanceState writes
     * them and onCreate reads them back under the same keys, so the dialog shows the same text
     * after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); onPrepareDialog starts the
     * fetch from it, and it is saved as a Parcelable so a fetch can begin again after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task, cancelled in onDestroy and when the progress dialog is cancelled;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by differsFromLastBadHtml; when a live stream's URI equals it, onPrepareDialog
     * skips the download and shows an empty result.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Static switch for the "download" and "download and play" items in the context menu; when
     * false, only the cancel, stream and playback items remain for remote files.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * -1 in both fields means no sound request is pending; they are set when a ringtone,
     * notification or alarm request begins and reset after a result, a denial or a cancelled
     * dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row to play automatically, read from the launch intent's "AutoPlayTrack" extra; -1 means
     * none, and it is reset after the first attempt so playback starts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused for shuffle and repeat messages, so a quick series of clicks replaces the
     * text instead of queueing many toasts.
     */
    private Toast toast = null;

    /**
     * Connection for AudioService; on connect it reconciles the activity's playlist with the
     * service's, refreshes cache states and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference dereferenced;
            // audioService can still be null here, which the check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Needs both a playlist and a service; if the playlist arrives later, refreshAdapter
            // performs the same auto-play check once it runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasPlaylist = servicePlaylist != null && servicePlaylist.size() != 0;
                // A service with no tracks is given this playlist; a service that already has one
                // keeps it, and this activity takes the service's object only when both describe
                // the same playlist, so its current index and state appear in the list.
                if (!serviceHasPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Replace the current playlist with the playlist from the service, but only
                    // if the service's playlist is the same playlist as this activity's playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // After this the activity and the service share one Playlist object, so
                        // index changes made by the service show up in the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starts a fresh reconciliation now that the service's current item and player
                // state can be read.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute(new Void[0]);
                }

                // Idle means stopped, or paused on a different playlist; for example, a service
                // paused on another podcast lets auto-play take over, while one paused on this
                // podcast is left alone.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared even
                // when the service was busy, so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so the visibility of goto_current_track reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it loads the cache files, gives the adapter the
     * cache as its status source and starts a refresh.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Makes "audio_cache.dat" the current file and then loads CACHE_FILENAME unless it is
            // already marked; onStart repeats the same pair when the service is already bound.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked(CACHE_FILENAME);

            // Marks the player active only when it plays this same playlist, so another screen's
            // playback is not claimed.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may not exist yet; refreshAdapter passes audioCache when it creates the
            // adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCache);
            }

            // Cache records are now readable, so pinned and downloaded flags can be checked
            // against the files on disk.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;

            // The adapter is detached from the cache below so rows stop reading status from a
            // service that is gone.
            cacheStatusSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run toggles timeCurrentView between visible and invisible, using trackInfoVisible as
     * the phase.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(trackInfoVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoVisible = !trackInfoVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so the loop ends on pause or stop and has to be
     * posted anew.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1, but the
                    // label shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // The view is looked up lazily and cached, because onStop clears only
                        // trackTitleView and seekBar, not this field.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The caller supplies a distinct requestCode, usually from RequestCodes.next(); with flags 0
     * an existing PendingIntent that matches on request code and intent is returned with its old
     * extras, so reusing a code could replay a different track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                              int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index and player type 2, plus a
     * PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME, so the service
     * receives everything it needs to rebuild the list by itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist exists, and the title only when it is
        // non-empty.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1619443086_af8070665e_PlaylistManager.getPreferencesName());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // Inner load intent for the manager, wrapped in its own PendingIntent below.
        Intent loadPlaylistIntent = Podcast_1619443086_af8070665e_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this PendingIntent from matching and reusing one created for
        // another track.
        int requestCode = RequestCodes.next();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, requestCode, loadPlaylistIntent, 0));

        return intent;
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh actions according to
     * shareMenuShown and needRefreshAction, and finally hands the menu to the base class with the
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareMenuItem;

        if (shareMenuShown) {
            shareMenuItem = menu.findItem(R.id.share);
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

        // Keeping the refresh item also stores it in refreshMenuItem, and a spinner requested
        // earlier through refreshSpinning starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index; onOptionsItemSelected applies the same test before launching.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableGotoCurrent = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentEpisodeIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentEpisodeIndex != -1) {
                    enableGotoCurrent = true;
                }
            }
            item.setVisible(enableGotoCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1619443086_af8070665e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * handled starts true; cases that set it false, such as the shuffle items or any unknown id,
     * also pass the item to the base class through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent intent = null;

                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentEpisodeIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentEpisodeIndex != -1) {
                        intent = new Intent(this, Podcast_1619443086_af8070665e_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentEpisodeIndex);
                        // Stores this playlist with setLoadedPlaylist before launching the episode
                        // screen, the same step onItemClick takes.
                        Podcast_1619443086_af8070665e_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                // intent is still null when there is no playlist, no service, a different playlist
                // or no current index, and each of those cases ends in this toast.
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first so refreshAdapter can restore it after the
                // expanded playlist arrives; expandPlaylist also starts the refresh spinner.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1619443086_af8070665e");
                break;
            }
            // Only the playlist field changes here; handled stays false so the base class also
            // sees the item.
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // The null text argument means setRepeatMode shows no toast for menu-driven
                // changes.
                if (playlist != null) {
                    // Will set the playlist object's repeat mode to REPEAT_ALL.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Will set the playlist object's repeat mode to REPEAT_SINGLE.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Will set the playlist object's repeat mode to REPEAT_OFF.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // With an active service the text is R.string.listening_to filled with the now-playing
            // text (skipped when it equals R.string.no_track), followed by a space and the current
            // item's URI; without one, describeAudioItem formats the playlist's current item. For
            // example, now-playing "Ep 3" and URI "ep3.mp3" give the listening text for "Ep 3",
            // then " ep3.mp3".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = describeAudioItem(currentItem);
                        }
                    }
                }

                // Falls back to the listening text filled with the app name when nothing else
                // produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            }
            // Stop goes through startService with the service's own stop action instead of a
            // direct call on the bound object.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist row index and the group id is the action; an item id of -1 goes
     * straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();

        if (index != -1) {
            int groupId = menuItem.getGroupId();

            // Track info is checked before the switch: it stores the row's item in
            // pendingAudioItem and shows the progress dialog (id 3), whose onPrepareDialog starts
            // the fetch.
            if (groupId == CONTEXT_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingAudioItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {
                // Each sound case needs two grants: when system settings are already writable it
                // goes on to the storage permission step, otherwise it first opens the settings
                // screen, and onActivityResult with code 50 resumes from the stored pending pair.
                case CONTEXT_SET_ALBUM_AS_RINGTONE: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_SET_ALBUM_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_ALBUM_AS_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case CONTEXT_SET_ALBUM_AS_ALARM_SOUND: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_SET_ALBUM_AS_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_ALBUM_AS_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                // A missing playlist or row produces a toast with the matching error string
                // instead of a share sheet.
                case CONTEXT_SHARE_TRACK: {
                    if (shareEnabled) {
                        Intent intent = null;
                        int resId = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = describeAudioItem(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this,
                                            themeIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else if (resId > 0) {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Only remote, non-live items can be downloaded; the PendingIntent plays this row
                // once the file is cached, and it goes either straight to the bound cache or, when
                // the cache is not bound, inside a DOWNLOAD intent with AUTOPLAY true.
                case CONTEXT_OPT_PLAY_DOWNLOADED_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // A fresh request code per tap keeps each download-and-play
                            // PendingIntent separate.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index, item.title,
                                    requestCode);

                            if (pendingIntent != null) {
                                if (audioCache != null) {
                                    audioCache.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1619443086_af8070665e");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same path as above but without a play intent, and AUTOPLAY false when the cache
                // has to be started by intent.
                case CONTEXT_OPT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(item.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache; unlike download and delete there is no intent to
                // fall back on.
                case CONTEXT_OPT_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCache != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCache.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Streaming and playing both go through playTrack, which resumes from the cache's
                // saved progress when there is one.
                case CONTEXT_OPT_STREAM:
                case CONTEXT_OPT_PLAY_ITEM: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1619443086_af8070665e");
                    break;
                }
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing; other rows do nothing.
                case CONTEXT_OPT_PAUSE_ITEM: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_OPT_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // The current row is rewound in the service and its saved progress cleared; any
                // other row only has its saved progress set to 0, so the next playTrack sends
                // SEEK_TO 0. The list is redrawn only when one of those branches ran.
                case CONTEXT_OPT_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean active = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(index), 0);
                            }
                            active = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(index), 0);
                            active = true;
                        }

                        if (active) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache or, when it is not bound, through a DELETE
                // intent to the cache service.
                case CONTEXT_OPT_DELETE_DOWNLOADED_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCache != null) {
                                audioCache.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown group ids go to the base class and bypass the return true below.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Restores dialog and refresh state from the bundle, reads the auto-play extra on a fresh
     * launch only, then either asks the playlist manager for the list or builds it inline; if the
     * manager is already busy, no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1619443086_af8070665e_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance, since the field starts at -1.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // These keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // showTrackTitle stores the text again and puts it on the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not play the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play without a specific track is reset on every creation; only autoPlayTrack can
        // request it from the intent.
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this activity starts the work;
        // otherwise it waits for the manager's broadcast.
        if (!Podcast_1619443086_af8070665e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1619443086_af8070665e_track_types, R.array.Podcast_1619443086_af8070665e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 0 when track info state is being restored and 86400000 ms
                // (24 hours) otherwise, as MAX_AGE_MILLISECS in loadPlaylist.
                loadPlaylist(wasShowingTrackInfo || (pendingAudioItem != null) ?
                        0L : 86400000L);
            } else {
                // A non-expandable list is built right away from the four string arrays, with
                // source MANUAL and repeat OFF, and no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Podcast_1619443086_af8070665e/podcast_playlist_56";
                expander = expander.addTracks(this,
                        R.array.Podcast_1619443086_af8070665e_track_files,
                        R.array.Podcast_1619443086_af8070665e_track_titles,
                        R.array.Podcast_1619443086_af8070665e_track_descriptions,
                        R.array.Podcast_1619443086_af8070665e_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                // On a new instance both playlist and audioService are still null, so
                // getShuffleMode returns SEQUENTIAL here.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e_Episode";
                playlist = expander.build();

                // Creates the adapter; audioCache is usually null at this point, and the cache
                // connection supplies it to the adapter later.
                refreshAdapter();
            }
        } else {
            // After recreation the saved values are kept; on a fresh launch they are recomputed
            // from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1619443086_af8070665e_track_types, R.array.Podcast_1619443086_af8070665e_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner when the manager is expanding, so the wait stays visible after a
            // rotation.
            if (Podcast_1619443086_af8070665e_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Display rotation is recorded for later use; a null display leaves the field at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        // -1 means no color, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info dialog state, the fetch target and the refresh flags under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when set; onCreate then reads null for the missing key.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate defaults it to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any track info fetch still running and drops the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs only for expandable lists: an EXPANDED status triggers a new expansion and SAVED a
     * reload with a 24-hour max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast_1619443086_af8070665e_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and current track every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START intent, starts and binds AudioCacheService, and registers
     * four local receivers; each step checks its own flag or field, so calling onStart again does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start so a change made in the preferences screen takes effect.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only one bind per start cycle; onServiceConnected then performs the playlist hand-off.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked(CACHE_FILENAME);
        }

        // Receivers stay registered only between onStart and onStop; onStop unregisters them and
        // sets the fields back to null so this check works next time.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the playlist, cancels the refresh task, unbinds both services, detaches the adapter
     * from the cache, and unregisters all four receivers; the cache save request is sent before
     * the cache is unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, since expansion was started
        // with SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Podcast_1619443086_af8070665e_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled so the background loop stops at its next isCancelled check instead of reading
        // a cache that is about to be unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding is also needed when only a request was made, because bindService registered
        // the connection already.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops reading cache status before the cache reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // audioCache may be null here if the connection never arrived.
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

        // Cleared so showTrackTitle and the position receiver look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the action view and clears refreshSpinning, so a restart does not bring back a
        // stale spinner.
        stopRefreshSpinner();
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
     * Handles the manager's results: LOADED and EXPANDED swap in the new list and sync it with the
     * player, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced; a service with no
                // playlist counts as playing this one.
                boolean playingThisPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to the default (OFF), while shuffle is taken from the old
                // playlist before the swap.
                Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1619443086_af8070665e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Copies the service's current track and state into the new list and hands the
                    // list to the service; in syncPlaylist the field playlist already points at
                    // the loaded list.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Writes the merged list back, so the saved copy carries the restored modes
                    // and current index.
                    savePlaylist();

                    // A service on an unrelated playlist is left alone here as well as by the
                    // early return in syncPlaylist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the arrays; the result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1619443086_af8070665e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner even when no playlist came back, so it does not keep spinning.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus name; only ERROR_EXPANDING changes anything
                // here.
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Enum.valueOf throws IllegalArgumentException when the name matches no
                    // constant.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(error);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors cache events into the list: status changes redraw rows, deletions of this playlist's
     * tracks raise a toast, loads of this activity's cache files start a refresh, and errors show
     * their message.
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
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // -1 means the deleted URI is not in this playlist, so no toast is shown.
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1619443086_af8070665e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two file names this activity loads in onStart and
                // onServiceConnected.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals(CACHE_FILENAME))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // Empty or missing messages are ignored rather than shown as a blank toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1619443086_af8070665e.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors player events into the list, seek bar and title view, but only for the playlist this
     * screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops every broadcast when the service plays another playlist, so its position
            // updates do not move this seek bar.
            if (!isPlayingThisPlaylist()) {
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
                // seekBar is null after onStop; the position extra defaults to 0 when it is
                // missing.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(newPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // The error text replaces the track title and is kept in statusText for
                // recreation.
                if (error != null) {
                    showTrackTitle(error);
                }
            }
        }
    }

    /**
     * Returns true only for a non-null URL different from lastBadHtml; a null URL gives false, so
     * a live stream with no URI goes straight to an empty result.
     */
    private boolean differsFromLastBadHtml(String url) {
        boolean differs = false;
        if (url != null) {
            differs = !(url.equals(lastBadHtml));
        }
        return differs;
    }

    /**
     * Reads the field once into a local, so a call from the background task sees one consistent
     * reference even if onStop clears audioCache meanwhile; null, empty names and missing files
     * all give false.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService audioCache = this.audioCache;
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * the shared preferences, and shows the reused toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The preferences file name is fixed, so the repeat mode is stored in that same file
        // whichever screen sets it.
        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu-driven calls pass null and stay silent; onClick passes a message.
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then posts the UI work to the handler created with
     * the activity, so the dialog changes happen on the main thread even when the callback arrives
     * from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingAudioItem = null;

        Handler h = handler;
        if (h != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // DownloadResult.empty() is compared by identity; that instance, like null,
                    // produces a title alone with no server section.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A song title is added after two line separators, so item "Show" with
                        // song "Tune" gives "Show", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSep
                                    + lineSep
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusResId;
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status counts as online.
                        if (result.status != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }

                        builder.append(getString(statusResId));

                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_bitrate,
                                result.bitrate));

                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for info shown through this path.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens at the top; onPrepareDialog posts scrollTo with this
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Removes the progress dialog first, then shows the info dialog, whose
                    // onPrepareDialog fills the fields set above.
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            };
            h.post(r);
        }
    }

    /**
     * Stores the pending request before asking, so onActivityResult with code 50 can resume it;
     * the same listener serves both buttons, and only the positive one opens the settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String manageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes ACTION_MANAGE_WRITE_SETTINGS open this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without a button also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(manageText, listener, cancelListener);
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info view and id 3 the progress dialog
     * shown while a fetch runs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2: {
                trackInfoView = LayoutInflater.from(Podcast_1619443086_af8070665e.this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps a later recreation from reopening the
                                // dialog.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

                            // removeDialog, unlike dismiss, discards the managed dialog, so
                            // onCreateDialog runs again next time.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Plain OK/Cancel dialog; callers tell the two buttons apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Context context = this;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the track info dialog (id 2) from the trackInfo fields, or starts the fetch for the
     * progress dialog (id 3) using pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set; otherwise the view keeps its previous
                // contents.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows R.string.track_has_no_title instead.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, rule and text only when its value is
                    // non-empty, and is set to GONE otherwise; the four sections below follow the
                    // same rule.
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the restored offset
                                // can take effect.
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
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingAudioItem;
                // No item means there is nothing to fetch, for example after recreation with no
                // saved item; removal is posted because a dialog should not be removed while it is
                // being prepared.
                if (item == null) {
                    if (handler != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(r);
                    }

                    break;
                }

                // Live streams fetch server data with Downloader; files use an info task that
                // reads their metadata.
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the download and shows an empty result
                    // straight away.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingAudioItem = item;

                        Downloader.DownloadListener listener = new Podcast_1619443086_af8070665eTrackInfoDownloadListener(this, item);

                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Passing the empty instance makes showTrackInfo show the title only.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingAudioItem = item;

                    TrackInfoTask.Listener listener = new Podcast_1619443086_af8070665eTrackInfoLoadedCallback(this, item);

                    // Assets are read through an AssetFileDescriptor and other files by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            // With folder "pod" and URI "ep1.mp3" the asset path becomes
                            // "pod/ep1.mp3"; a null or empty folder leaves the URI unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, and both end in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // Failed to open the asset file descriptor.
                            ioe.printStackTrace();

                            // Abort retrieving of track info.
                            pendingTask = null;
                            // The pending state is cleared and the dialog removed, since no
                            // callback will arrive.
                            pendingAudioItem = null;

                            if (handler != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                };

                                handler.post(r);
                            }
                        }
                    } else {
                        // Remote items are fetched by URI on a RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }

                break;
            }
        }
    }

    /**
     * Request codes are the three sound group ids set by setRingtoneWithPermission, and the row
     * comes from pendingTrackIndex stored there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        /*
         * if request is cancelled, the result arrays are empty.
         */

        switch (requestCode) {
            case CONTEXT_SET_ALBUM_AS_RINGTONE: {
                // If storage permission was granted, then set the ringtone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND: {
                // If storage permission was granted, then set the notification sound.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_ALBUM_AS_ALARM_SOUND: {
                // If storage permission was granted, then set the alarm sound.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including ones handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 comes from requestWriteSettingsPermission; the result code is not used, because
     * canWriteSettings checks the permission directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Resumes only when both pending values are set; the next step checks storage
                    // permission.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second grant step: asks for external storage write permission with the group id as the
     * request code, showing a rationale dialog first when the system says to, and acts at once
     * when it is already granted.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Stored again so onRequestPermissionsResult and the rationale's positive button can read
        // the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale
                        = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, because the dialog callback runs after
                                // this method has returned.
                                ActivityCompat.requestPermissions(Podcast_1619443086_af8070665e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(rationale, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage permission is granted already.
            switch (requestCode) {
                // Maps each group id to the matching RingtoneManager type.
                case CONTEXT_SET_ALBUM_AS_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case CONTEXT_SET_ALBUM_AS_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_SET_ALBUM_AS_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }

            // Cleared only on the granted path; the request paths leave it for
            // onRequestPermissionsResult to clear.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only for Environment.MEDIA_MOUNTED, not for a read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneUnavailable() {
        boolean result = false;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
        }
        return getString(id);
    }

    /**
     * Before Android 6.0 (M) there is no runtime check for this grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, the row is valid, the item is not a live
     * stream, and for ringtones that the device reports a phone; then asks SetRingtoneService to
     * do the work, with the outcome arriving on SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the "could not get selected item"
            // toast.
            boolean valid = playlist.isValidIndex(index);
            if (valid) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneUnavailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Reached for ringtones when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on a background thread to bring cache records in line with the files on disk and the
     * player's state, and returns whether any record changed so onPostExecute can redraw.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changesMade = false;

            // Fields are read once into locals, because onStop can clear audioCache on the main
            // thread while this loop runs.
            Playlist localPlaylist = playlist;
            AudioCacheService localCache = audioCache;

            if (localPlaylist != null && localCache != null) {
                // Read once per run; without storage access every pinned record is unpinned and
                // every downloaded record reset.
                boolean cacheReadAccessAllowed = StorageUtils.isExternalStorageAvailable();
                boolean cacheWriteAccessAllowed = StorageUtils.isDownloadAllowed();

                AudioService localService = audioService;
                // Without a service only the file checks run; player states are left as they are.
                if (localService == null) {
                    int size = localPlaylist.size();
                    for (int j = 0; j < size; j++) {
                        // Checked on each row so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = localPlaylist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;

                            if (localCache.isTracked(uri)) {
                                CacheItem cacheItem = localCache.getItem(uri);
                                // A pinned record whose file is missing or unreadable is unpinned;
                                // an unpinned DOWNLOADED record is pinned when its file exists and
                                // otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean isWaitingToStreamFile = cacheReadAccessAllowed
                                            && cachedFileExists(cacheItem.fileName);
                                    if (!isWaitingToStreamFile) {
                                        localCache.setPinned(uri, false);
                                        changesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = cacheReadAccessAllowed
                                                && cachedFileExists(cacheItem.fileName);

                                        if (isDownloaded) {
                                            localCache.setPinned(uri, true);
                                        } else {
                                            localCache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With a service the same file checks run, followed by QUEUED restarts and
                    // player state updates.
                    boolean playingThisPlaylist = localPlaylist.isSamePlaylist(localService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so
                    // isCurrentItem stays false for every row.
                    AudioItem itemCurrent = playingThisPlaylist ?
                            localService.getCurrentItem() : AudioItem.empty();

                    int size = localPlaylist.size();
                    for (int j = 0; j < size; j++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = localPlaylist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;
                            // Computed once per row and used by both the stop rule and the live
                            // state update below.
                            boolean isCurrentItem = track.isSameAs(itemCurrent);

                            if (localCache.isTracked(uri)) {
                                CacheItem cacheItem = localCache.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheReadAccessAllowed && cachedFileExists(cacheItem.fileName))) {
                                        localCache.setPinned(uri, false);
                                        changesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheReadAccessAllowed && cachedFileExists(cacheItem.fileName)) {
                                            localCache.setPinned(uri, true);
                                        } else {
                                            localCache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changesMade = true;
                                    }
                                }

                                // This reads the status captured in cacheItem before the setStatus
                                // and setDownloaded calls above. QUEUED downloads are restarted only
                                // when storage can be written and the item is a remote, non-live
                                // file. A PLAYING or STREAMING record for a row that is not the
                                // service's current track is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (cacheWriteAccessAllowed
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        localCache.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // The item is no longer playing, so mark it as stopped.
                                    localCache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The current row receives the live state: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused.
                            if (playingThisPlaylist
                                    && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (localService.isPlaying()) {
                                    status = localService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current item that is neither playing nor paused keeps
                                    // whatever state the cache already has.
                                    if (!localService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                localCache.setState(uri, status);
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (localPlaylist != null) {
                AudioCacheService service = audioCache;
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changesMade ? true : false;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changesMade = ((Boolean) result).booleanValue();

            // Redraws only when something changed and the task was not cancelled, and only while a
            // recycler view exists.
            if (!isCancelled() && changesMade && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Loads the banner into the same layout onCreate used, once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Opens the episode screen for the clicked row; launching goes through
     * AdLoader.showInterstitial with an ActivityLaunchAction instead of a direct startActivity.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        // Open the episode detail activity for the clicked list item.
        Intent intent = new Intent(this, Podcast_1619443086_af8070665e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Always pass the track index that should be loaded by the detail activity.
        intent.putExtra("TRACK_INDEX", index);

        // Stores this playlist with setLoadedPlaylist before the launch, the same step the
        // goto_current_track option takes.
        Podcast_1619443086_af8070665e_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the row menu with the group as the action and the row index as the item id: remote
     * files not yet downloaded get download, stream and cancel items from their cache state, and
     * all other files get play, pause, stop and delete items from the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no items and no header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache only the share item can be added.
            if (audioCache != null) {
                boolean isCurrentTrack = true;
                // Assets and already downloaded files take the other branch.
                if (item != null && item.isRemote() && !item.isAsset() && !audioCache.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; for example, a STREAMING row gets "download" but not
                        // "download and play".
                        boolean canDownload = audioCache != null
                                && (status = audioCache.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCache.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_OPT_PLAY_DOWNLOADED_FILE, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_OPT_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the file is being fetched.
                    if (audioCache != null && audioCache.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_OPT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING, so a QUEUED row can still be streamed.
                    boolean canStream = audioCache != null
                            && (streamStatus = audioCache.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_OPT_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack stays true only when the service plays this playlist and this
                    // row is its current index, so audioService is non-null whenever the flag is
                    // true.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_OPT_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs playing or paused, and rewind additionally needs a position above
                    // 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_OPT_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_OPT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        // A row that is not current offers rewind when the cache holds a saved
                        // position for it.
                        menu.add(CONTEXT_OPT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    // Reads the state stored on the playlist, which syncPlaylist copies from the
                    // service, rather than asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for any row except the current one while it is Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_OPT_PLAY_ITEM, index, 0, R.string.audio_context_menu_play);
                    }

                    // Pause is offered while Playing or Preparing, and stop for any state other
                    // than Stopped.
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_OPT_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_OPT_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_OPT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        // Same rule as in the remote branch: saved progress makes a rewind
                        // available.
                        menu.add(CONTEXT_OPT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for files the cache reports as downloaded.
                    if (item != null && audioCache.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_OPT_DELETE_DOWNLOADED_FILE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row when enabled, whatever the cache state.
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; nothing is written when there is no layout manager.
     */
    private void saveListPosition() {
        int topIndex = 0;

        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAY_LIST_POS, topIndex);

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
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt(PREF_PLAY_LIST_POS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four string arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED, and the spinner runs until then or
     * until an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1619443086_af8070665e_PlaylistManager.class);

        // Use default values when loading this playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same name, source, modes and detail class as the inline build in onCreate, but no tracks
        // are added.
        expander.name = "Podcast_1619443086_af8070665e/podcast_playlist_56";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e_Episode";

        // The manager receives this track-less template through setLoadedPlaylist, while the track
        // data travels as resource ids in the intent.
        Podcast_1619443086_af8070665e_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1619443086_af8070665e_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1619443086_af8070665e_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1619443086_af8070665e_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1619443086_af8070665e_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why onStop skips its own save while the manager is expanding.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The manager loads PLAYLIST_FILENAME subject to the given max age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long expiryDuration) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.LOAD", null,
                this, Podcast_1619443086_af8070665e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryDuration);
        startService(intent);
    }

    /**
     * The intent carries only the filename; the list to save is handed over through
     * setLoadedPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1619443086_af8070665e.PlaylistManager.action.SAVE", null,
                this, Podcast_1619443086_af8070665e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1619443086_af8070665e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and
     * cache, then restores the saved scroll position and performs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The new adapter gets this activity as all three listeners along with the current
        // playlist and cache, either of which may still be null.
        if (recyclerView.getAdapter() == null) {
            int layoutResId = R.layout.podcast_list_row_podcast_1619443086_af8070665e;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCache, layoutResId);
            recyclerView.setAdapter(adapter);
        } else {
            // The cache is passed again only when bound, so a null cache does not clear a status
            // source set earlier.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheStatusSource(audioCache);
                }
            }
        }

        // Runs on every refresh, so a replaced playlist reopens at the saved row.
        restoreListPosition();

        // Without a service auto-play waits for onServiceConnected, which applies the same rules.
        if (playlist != null && audioService != null) {
            // Plays when the service is stopped or paused on another playlist, and clears
            // autoPlayTrack either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns early and leaves autoPlayPending untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds share text: the URI alone when there is no title, otherwise the title, any album,
     * artist and date in parentheses, then the URI, all passed through R.string.listening_to. For
     * example, title "Ep 1", album "Show" and URI "ep1.mp3" give "Ep 1 (Show) ep1.mp3" inside the
     * listening text.
     */
    private String describeAudioItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A null item, or one with neither title nor URI, leaves text empty, which is still
            // passed through R.string.listening_to below.
            if (title == null || title.length() <= 0) {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Comma separators appear only between parts that exist; the date is parsed by
                // DateParser and shown as an abbreviated date.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        // With only a date there is no leading comma inside the parentheses.
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is never empty in this branch, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.uri;

                text = title;
            }
        }

        // Every path, empty text included, ends up inside R.string.listening_to.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Handles the player buttons: play, pause and stop send intents to the service; previous and
     * next go through the service when it plays this playlist and otherwise only move the list's
     * current row; the shuffle and repeat indicators toggle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play first gives the service this playlist, so a service that was
                        // playing another list switches to this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // The current index is sent as is, so -1 reaches the service when the
                        // playlist has no current row, and 0 is sent when there is no playlist.
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1619443086_af8070665e");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // If the audio service is not playing this playlist, only move to the
                    // previous playlist item without playing it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Moves the current row locally without playing it and redraws so the
                        // highlight follows.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // If the audio service is not playing this playlist, only move to the
                    // next playlist item without playing it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Only the playlist field changes; unlike repeat, shuffle is not sent to the
                    // service or stored in preferences.
                    Playlist.ShuffleMode current = getShuffleMode();
                    String text;
                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                        current = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                    } else {
                        current = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) playlist.shuffleMode = current;
                    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    toast.setText(text);
                    toast.show();
                    return;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (current) {
                        case OFF:
                            // Will set the playlist object's repeat mode to REPEAT_SINGLE.
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Will set the playlist object's repeat mode to REPEAT_ALL.
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // Will set the playlist object's repeat mode to REPEAT_OFF.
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

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Used when a loaded or expanded playlist replaces the current one, so such lists always start
     * with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Remembers the text for recreation and looks the view up lazily, since onStop and playTrack
     * set the cached view to null.
     */
    private void showTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current row, then sends a PLAY intent for it with a SEEK_TO taken from
     * the cache's saved progress, so a track resumes where it stopped; nothing is sent without an
     * adapter item or a service.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so no adapter means nothing is
        // played.
        AudioItem item = adapter != null ? adapter.getItem(newTrackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", newTrackIndex);
            if (audioCache != null) {
                // Any value of 0 or more is sent; for example, saved progress of 90000 becomes
                // SEEK_TO 90000.
                int resume = audioCache.getProgress(item.uri);
                if (resume >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", resume);
                }
            }
            startService(intent);

            // Cleared so the next showTrackTitle looks the view up again.
            trackTitleView = null;

            // Binds with the same PLAY intent when no connection exists yet, so onServiceConnected
            // follows.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the recorded request even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * When the service has no playlist the desired one is handed over directly; otherwise its
     * current row is mapped into the desired list, and a service playing an unrelated list is left
     * untouched.
     */
    private void syncPlaylist(Playlist desiredPlaylist) {
        // Carry the audio service's current track and player state over to the new playlist,
        // then hand the new playlist to the audio service.
        if (audioService != null && desiredPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                // Compares against the playlist field, which the receiver callers have already
                // pointed at the desired list; when they match, the index mapping is skipped but
                // the state is still copied.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(desiredPlaylist)) {
                        return;
                    }

                    // Use the current playlist item to find the index of that playlist item
                    // in the new playlist, then make that index current in the new list.
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. For example, a stale index 4 whose
                    // item was found at row 2 of the new list becomes 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = desiredPlaylist.indexOf(currentItem);
                            // Fall back to matching by URI.
                            if (currentIndex == -1) {
                                currentIndex = desiredPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the desired list's current row
                    // unchanged.
                    boolean validCurrentIndex = desiredPlaylist.isValidIndex(currentIndex);
                    if (validCurrentIndex) {
                        desiredPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Carry over the service's player state.
                desiredPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the lists matched; the early return
            // above skips it.
            audioService.setPlaylist(desiredPlaylist);
            audioService.playerType = 2;
        }
    }

}
