/*
 * Shows a scrollable list of audio tracks and drives their playback through a bound AudioService
 * and their downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate, or loaded, expanded and saved by the Podcast34443_PlaylistManager
 * service, which hands the Playlist over through its static current-playlist slot and reports back
 * by local broadcast. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes all of it. The service connection callbacks, cache LOADED broadcasts and playlist
 * broadcasts feed into refreshList and CacheSyncTask, which keep the adapter, the cache states and
 * the auto-play request in step. Context menu entries, a permission flow for ringtone types and
 * two legacy managed dialogs (ids 2 and 3) for track info complete the screen.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistSource;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter is built in refreshList with this activity passed as three listener arguments, so
 * row clicks arrive at onItemClick and row long presses at onCreateItemContextMenu. The
 * View.OnClickListener side handles the transport buttons and the shuffle and repeat indicators in
 * onClick.
 */
public class Podcast34443 extends MivorioActivity
              implements View.OnClickListener,
                         PlaylistListener.ItemClickListener,
                         PlaylistListener.ContextMenuListener,
                         PlaylistAdapter.AdapterClickListener,
                         PlaylistAdapter.AdapterContextListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * audioBindRequested becomes true as soon as bindService is called and audioBound only when
     * onServiceConnected runs. onStop unbinds when either is set, because a pending bind must be
     * released even if the connection never arrived.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of flags for the cache service connection; onStart reloads the cache files instead
     * of binding again once cacheBound is true.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Holds only the most recently started reconciliation task. Both service connections and the
     * cache LOADED broadcast start new ones, and onStop cancels whichever one this field refers
     * to.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These values are used as context menu group ids, while the menu item id carries the track
     * position; onContextItemSelected switches on the group id to pick the action. Each value must
     * stay distinct from the others.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Track info entry; selecting it opens progress dialog 3, which starts the metadata fetch.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last error text placed in the title view by setStatusText; it is saved in
     * onSaveInstanceState and put back in onCreate.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starts at -1, and onCreate replaces it with the value of AppUtils.getAccentColor. It is
     * later passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int selectedIndex = -1;
    private Playlist playlist;

    /**
     * Assigned in onStart from PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra on a fresh launch.
     * Whichever of refreshList or the audio connection first runs with both a playlist and a
     * service consumes it and resets it to -1, so the track auto-plays at most once.
     * autoPlayPending asks for track 0 in the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused for the shuffle and repeat messages, so quick repeated taps replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int unusedFlagA = -536870913;
    private int unusedFlagB = -536870913;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the stored
     * pendingRequestCode, so onRequestPermissionsResult can map a result back to a ringtone type.
     * Code 50 is used only for the system write-settings screen, whose answer comes to
     * onActivityResult.
     */
    private static final int RINGTONE_REQ_CODE = 1;
    private static final int NOTIFICATION_REQ_CODE = 2;
    private static final int ALARM_REQ_CODE = 3;
    /**
     * -1 in either field means no ringtone request is waiting. They are set when a permission flow
     * starts and cleared on every path that ends it: grant, denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static final int WRITE_SETTINGS_REQ_CODE = 50;

    /**
     * These start false, and the matching CONTEXT_MENU_SET_* cases in onContextItemSelected do
     * nothing unless their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Keys in the activity's private preferences: saveScrollPosition writes all three, and
     * restoreScrollPosition reads only the scroll key.
     */
    private static final String PLAYER_STATE = "playerState";

    private static final String SAVED_TRACK_INDEX = "currentTrack";
    private static final String SAVED_SCROLL_POSITION = "listIndex";
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It switches the activity
     * to the manager-based load, expand and save path in onCreate, onRestart and onStop, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static switch that lets onCreateItemContextMenu offer the download entries for remote
     * tracks.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshAnimating records that the spinner was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    /**
     * Set by cacheConnection and cleared in onStop. pendingCacheTask is only reset on disconnect.
     */
    private AudioCacheService cacheService;
    private CacheStatusSource pendingCacheTask;

    private MenuItem refreshItem;

    /**
     * Both cache files are loaded on connect and again in onStart, and a LOADED broadcast naming
     * either of them starts a CacheSyncTask.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast34443_playlist.json";
    private static final String OLD_CACHE_FILENAME = "Podcast34443_cache.dat";

    /**
     * contextShareEnabled controls the Share entry of the row context menu; optionsShareEnabled
     * decides whether the toolbar share item is shown or removed.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Keeps the last toolbar color reported by onToolbarSwatchReady; a reported -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    private boolean timeVisible = false;

    /**
     * Created during field initialization on the thread that constructs the activity;
     * showTrackInfo and the track-info fallbacks post UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible, so successive runs make
     * it blink; nothing happens before that view has been looked up.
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
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int screenRotation = -1;

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop keeps running only while the service reports isPlaying, so it stops on its
            // own after pause or stop. A position of -1 means the service has none, so the seek
            // bar gets -1 and the text shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track info dialog state, all saved in onSaveInstanceState and read back in onCreate so the
     * dialog or the pending fetch survives a rotation. trackInfoItem is non-null only while a
     * fetch is prepared or running.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    AudioItem trackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml with a live-stream item's uri; when they are equal, preparing dialog 3
     * skips the download and shows the info with an empty result. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Podcast34443_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable(){
        // The answer comes from the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    };

    private static String getAnalyticsEvent(){
        // Always returns "podcast_event": "Podcast" lower-cased plus the suffix "_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is treated as no color, so the previously stored toolbar color stays in
        // place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass step, the banner is loaded into the same contentAdLayout that
        // onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The pending metadata task is cancelled with interruption allowed, and the track info
        // references are dropped so a late callback finds nothing to show.
        if(pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent
     * whose intent matches and whose request code is the same is returned as it is, because extras
     * do not take part in that match; callers therefore pass a fresh code from
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackPosition, String playlistTitle, int requestCode){
        Intent playIntent = createPlayIntent(context, playlist, trackPosition, playlistTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * The PLAY intent for AudioService carries the track index, player type 2, the playlist id
     * when there is one, the playlist manager's action prefix and, if not empty, a title. It also
     * carries a PendingIntent of the manager's load intent for PLAYLIST_FILENAME, so whoever
     * handles the play request can start that load.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackPosition, String playlistTitle){
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackPosition);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast34443_PlaylistManager.getActionPrefix());
        if (playlistTitle != null && !playlistTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", playlistTitle);
        }
        Intent playlistLoadIntent = Podcast34443_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A new request code is taken for every call, so each play intent gets its own load
        // PendingIntent and does not share one with an earlier call.
        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(), playlistLoadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
        return playIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for items handled here. Branches that set it to false pass the item on
        // to super.onOptionsItemSelected, which also happens for both shuffle items after they
        // have been applied.
        boolean result = true;
        Intent intent = null;
        String appName;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored before the refresh, so refreshList can scroll back
                // to the same row once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34443");
                break;
            case R.id.shuffle_mode_off: {
                // Only the local playlist's shuffle mode changes here; the service sees it through
                // the shared Playlist object only if it holds the same instance.
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // setRepeatMode updates the service, the playlist and the stored preference;
                    // with a null message no toast is shown.
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent is built from the bound service's own action string and
                    // class, so this branch needs a connected service and does nothing without
                    // one.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                boolean gotoCurrentTrack = false;
                // The current-track screen opens only when this playlist is the one the service
                // holds and it has a current index, the same test onPrepareOptionsMenu uses to
                // show the item. Otherwise a "no current track" toast appears.
                if (playlist != null && audioService != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (thisPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast34443_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The playlist is placed in the manager's static slot before
                        // startActivity, because the intent carries only the track index.
                        Podcast34443_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        gotoCurrentTrack = true;
                    }
                }
                if(!gotoCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                // Share text is chosen in this order: the service's now-playing text plus the
                // current item's uri while the service is active; otherwise buildShareText for the
                // playlist's current item; and, if the text is still empty, the listening_to
                // string formatted with the app name.
                String buf = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track string is skipped, so the service's placeholder text is never
                    // shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        buf = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (buf.length() > 0) {
                            buf += " ";
                        }
                        buf += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    buf = buildShareText(playlist.getCurrentItem());
                }
                if (buf.length() == 0) {
                    appName = AppUtils.getAppName(this, selectedIndex);
                    buf = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buf);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Empty
     * parts are skipped together with their separators: an item with title T, no artist, album B
     * and a date gives "T (B, <formatted date>) " followed by the uri. An item without a title
     * contributes only its uri, and a null item contributes an empty string to the format.
     */
    private String buildShareText(AudioItem item)
    {
        String buf = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean withArtist = artist != null && artist.length() > 0;
                boolean withAlbum = album != null && album.length() > 0;
                boolean withDate = date != null && date.length() > 0;
                buf = title;
                if (withArtist || withAlbum || withDate) {
                    buf += " (";
                    if (withArtist) {
                        buf += artist;
                        if (withAlbum) {
                            buf += ", " + album;
                        }
                        if (withDate) {
                            // The stored date string is parsed by DateParser and reformatted by
                            // the platform as an abbreviated date, without a time.
                            Date parsedDate = DateParser.parse(date);
                            buf += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (withAlbum) {
                        buf += album;
                        if (withDate) {
                            Date parsedDate = DateParser.parse(date);
                            buf += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (withDate) {
                        Date parsedDate = DateParser.parse(date);
                        buf += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    buf += ")";
                }
                if (buf.length() > 0) {buf += " ";}
                buf += item.uri;
            } else {
                String location = item.uri;
                if(location != null && location.length() > 0)
                    buf = item.uri;
            }
        }
        return getString(R.string.listening_to, buf);
    }

    @Override
    public void onBackPressed() {
        // Only defers to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Transport buttons and mode indicators are told apart by view id; a null view is ignored.
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if(audioService != null) {
                    // The playlist is handed to the service before the PLAY intent is sent, so the
                    // service plays this list; the track index is the playlist's current one, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34443");
                }
            } else if (buttonId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // While the service plays this playlist, previous is sent to the service.
                // Otherwise only the local cursor moves back and the list is redrawn to show it,
                // without starting playback.
                if(isPlayingThisPlaylist()) {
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
            } else if (buttonId == R.id.next) {
                // Mirrors the previous button: the service advances when it holds this playlist,
                // otherwise only the local cursor moves, with the advance reason MANUAL.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL,
                // including a null one, becomes SEQUENTIAL, and the message names the new state.
                ShuffleMode shuffleMode = currentShuffleMode();
                String message;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step. A missing playlist or null mode counts as OFF, so the first tap
                // always selects ONE_TRACK.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * Order of precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists. A playlist whose mode is null returns null.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the superclass runs here; this activity reads its own saved values in onCreate
        // instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {  // TRACK_INFO_DIALOG
                // Each field has a heading, a divider line and a text view. All three are hidden
                // with GONE when the value is null or empty and shown otherwise, and each view is
                // null-checked, so a layout may leave any of them out.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title is replaced by the track_has_no_title string instead of
                        // hiding the section.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted instead of applied at once, because before the
                            // new text has been laid out the ScrollView has no content height and
                            // the offset would be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {  // PROGRESS_DIALOG
                // Live streams use a Downloader with a track-info listener unless their uri equals
                // lastBadHtml, in which case the info is shown at once with an empty result. Other
                // items use AssetInfoTask for bundled assets or RemoteInfoTask for remote ones,
                // and the running task is kept in pendingTrackInfoTask so it can be cancelled.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener callback = new Podcast34443TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(callback);
                            pendingTrackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener trackInfoListener = new Podcast34443TrackInfoLoadedCallback(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            pendingTrackInfoTask = task;
                            try {
                                String trackInfoFilename = item.uri;
                                String audioFilesFolder = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when one is
                                // set: folder "pods" and uri "ep1.mp3" give "pods/ep1.mp3"; with a
                                // null or empty folder the uri is used as it is.
                                if(audioFilesFolder != null && !"".equals(audioFilesFolder)) {
                                    trackInfoFilename = audioFilesFolder + "/" + trackInfoFilename;
                                }
                                task.execute(getAssets().openFd(trackInfoFilename));
                            } catch (IOException lastException) {
                                lastException.printStackTrace();
                                pendingTrackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast34443ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                            pendingTrackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Podcast34443TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {  // TRACK_INFO_DIALOG
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {  // PROGRESS_DIALOG
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes dialog 3,
                // so the next request builds a fresh dialog; this only happens while a task is
                // pending.
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if(gotoCurrentTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (thisPlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the service's playlist has the same identity as this one, whether it is playing,
     * paused or stopped; the service broadcast receiver uses it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if(playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * The new mode goes to the service when bound and to the playlist when present, and is stored
     * as the enum name under REPEAT_MODE in the preferences file named
     * "com.mivorio.dev5592.app130677.SoundBoardActivity". commit writes it synchronously. A toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached once here because onStart and onStop register and unregister all four receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34443_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Replaced only while still at its initial -1.
        if (selectedIndex == -1) {
            selectedIndex = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track info state. restoringTrackInfo becomes true when the dialog was
        // showing or a fetch was prepared, and it later stops the playlist load from applying its
        // one-day age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // Reapplies a saved error message to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play request, so recreating the activity after a
        // rotation does not start the track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the activity
        // waits for its broadcasts instead.
        boolean needSetup = !Podcast34443_PlaylistManager.isLoadingOrExpanding(this);
        if(needSetup) {
            // For an expandable playlist the refresh action is offered and the stored playlist is
            // loaded through the manager. The maximum age is 86,400,000 ms (24 × 60 × 60 × 1000,
            // one day) normally, and 0 when track info is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34443_track_types, R.array.Podcast34443_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // only auto refresh once a day
                final boolean alreadyHaveList = restoringTrackInfo;
                long maxAgeMillis = !showingTrackInfo && !alreadyHaveList ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without using the manager.
                PlaylistExpander pe = new PlaylistExpander(this);

                pe.name = "Podcast34443/podcast_playlist_113";

                PlaylistExpander expander = pe.addTracks(this,
                        R.array.Podcast34443_track_files,
                        R.array.Podcast34443_track_titles,
                        R.array.Podcast34443_track_descriptions,
                        R.array.Podcast34443_track_types);

                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34443_Episode";

                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is only worked out on a fresh launch,
            // because saved state already holds it; the spinner restarts if an expansion is under
            // way.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34443_track_types, R.array.Podcast34443_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Podcast34443_PlaylistManager.isExpanding(this)) {
                setRefreshAnimating();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The default display's rotation is read once; a null display leaves screenRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Sends LOAD with the playlist file name and maximum age to the manager; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter starts
     * an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.action.LOAD", null, this, Podcast34443_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, so the flag marks that the activity is being
        // recreated; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is reread each time the activity becomes visible, so preference
        // changes apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with BIND_AUTO_CREATE, and the START intent carries player
        // type 2.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. It is bound through the application context intent with BIND_IMPORTANT.
            // When it is already bound, its cache files are reloaded instead.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound) {
            if(cacheService != null) {
                cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
                cacheService.loadCacheFileIfNotMarked(OLD_CACHE_FILENAME);
            }
        }

        // Each receiver is registered only while its field is null, and onStop sets the field back
        // to null after unregistering, so a receiver is never registered twice.
        if(cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {firstVisible = 0;}
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SAVED_SCROLL_POSITION, firstVisible);
                    if(playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast34443_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Podcast34443_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(audioBound || audioBindRequested) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheStatusSource(null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if(cacheBound || cacheBindRequested) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears the pending flag, so a later menu rebuild does
        // not restart it.
        stopRefreshAnimation();
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current-playlist slot, which must be set before the service runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.action.SAVE", null, this,
                Podcast34443_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast34443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // true unless the device reports that it has no phone radio
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager also counts as a phone device, so only a reported
        // PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the track position and group ids the action. An id of -1 belongs to
        // another menu and is passed to the superclass.
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intentToSend = null;
        switch(item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        trackInfoItem = audioItem;
                        // Storing the item and showing dialog 3 is enough: onPrepareDialog for
                        // dialog 3 starts the fetch for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                // Stop and pause apply only when the chosen row is the current track of the
                // playlist the service is playing.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PAUSE:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_REWIND:
                // For the service's current track the player seeks to 0 and the saved progress is
                // reset; for any other track only the saved cache progress is reset to 0. The list
                // is redrawn only if one of these happened.
                boolean didRewind = false;
                if(audioService != null && playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        didRewind = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        didRewind = true;
                    }
                    if(didRewind) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                // Stream and Play take the same path; playTrack resumes from any saved cache
                // progress.
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34443");
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only remote tracks that are not live streams can be downloaded. A
                    // PendingIntent to play this track is passed with the download, so playback
                    // can start once it completes. With the cache service bound it is called
                    // directly, otherwise a DOWNLOAD intent with autoplay extras is sent.
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if(playPendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intentToSend = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intentToSend);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34443");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same rules as download-and-play, but without the autoplay request.
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            intentToSend = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intentToSend);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            // Deletion goes to the bound service when available, otherwise through
                            // a DELETE intent that starts it.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intentToSend = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intentToSend.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intentToSend);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE:
                // Each ringtone type first needs the write-settings permission; once that is
                // granted, setRingtoneWithPermission checks the storage permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQ_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQ_CODE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQ_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQ_CODE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQ_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQ_CODE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // Share builds text for the selected row and shows a toast when there is no
                // playlist or item; the send activity starts only when text was built.
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = buildShareText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = AppUtils.getAppName(this, selectedIndex);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            intentToSend = new Intent(Intent.ACTION_SEND);
                            intentToSend.setType("text/plain");
                            intentToSend.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentToSend != null) {
                        startActivity(intentToSend);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case RINGTONE_REQ_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQ_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQ_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen, the permission is checked again; if it
        // is now granted and a request is stored, the ringtone flow resumes with it, otherwise the
        // stored request is dropped.
        if (requestCode == WRITE_SETTINGS_REQ_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code and track are stored first, because the answer comes back later in
     * onActivityResult. The positive button opens the system write-settings screen for this
     * package, and any other button or a cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQ_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then checks the storage permission. If the platform suggests a
     * rationale, a dialog explains it and a positive answer requests the permission with the
     * stored code; otherwise the permission is requested at once. When the permission is already
     * granted, the code maps directly to a type: 1 is TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3
     * TYPE_ALARM.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        final String writeExternalPerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, writeExternalPerm) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalPerm)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast34443.this,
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
                        },
                        new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQ_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQ_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQ_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener is attached to both buttons, so it tells them apart by the button
     * argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, Dialog.OnClickListener onClickListener, Dialog.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and the position is
     * valid, that the item is not a live stream, and that a ringtone is not being set on a device
     * without a phone radio. The item, playlist folder and type then go to SetRingtoneService,
     * whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int position) {
        // The playlist cursor moves first, but nothing is played unless the adapter returns an
        // item for the position and the audio service is connected.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            // Saved cache progress is sent as SEEK_TO so playback resumes where the track was
            // left; a negative value means none is stored and playback starts from the beginning.
            if(cacheService != null) {
                int saved = cacheService.getProgress(item.uri);
                if(saved >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", saved);
                }
            }
            startService(intent);

            // Dropping the cached title view makes setStatusText look it up again.
            titleView = null;

            // If the service is not bound yet, it is bound with the same play intent, so the
            // connection callback can finish setting up.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A template playlist carrying this screen's name, modes and detail activity, but no tracks,
     * is placed in the manager's static slot. The EXPAND intent then passes the four resource
     * array ids and the file name, and asks the manager to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34443_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        expander.name = "Podcast34443/podcast_playlist_113";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34443_Episode";

        Podcast34443_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34443_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34443_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34443_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34443_track_types);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshAnimating();
    }

    /**
     * The first call creates the adapter with the current playlist and cache service; later calls
     * hand it the new playlist and, when bound, the cache service. The scroll position is then
     * restored and any auto-play request is handled once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast34443);
            recyclerView.setAdapter(adapter);
        } else {
            final RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            PlaylistAdapter adapter = null;
            if (rawAdapter != null) {
                adapter = (PlaylistAdapter) rawAdapter;
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another playlist.
                // If it is paused on this playlist the request is still cleared, so the paused
                // track is not replaced later.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // only auto play once
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
                // only auto play once
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int defaultPosition = 0;
            int savedIndex = preferences.getInt(SAVED_SCROLL_POSITION, defaultPosition);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void setRefreshAnimating() {
        // start immediately if item initialized. if not, wait for menu to be created and start there
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                setRefreshAnimating();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the handler. There
     * the progress dialog is removed and the trackInfo* fields are filled; artist, album and year
     * are set empty so their sections are hidden, and dialog 2 is shown from the start of its
     * scroll.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTrackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String rawResult = "";
                    // DownloadResult.empty() is compared by identity and means no metadata. For a
                    // real result the song title is added below the item title after two line
                    // separators, and the status lines (online or offline, listeners, peak,
                    // maximum and bitrate) go into trackInfoShoutcast.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        rawResult = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = rawResult;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the cache service for the full path of the file name and checks that the file exists;
     * the answer is false when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    // hands the newly loaded playlist to the audio service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply handed over. If the service
        // playlist matches the current local one, no index work is done. One with a different
        // identity from newPlaylist leaves the service untouched. Otherwise the service's current
        // index is kept when its item equals the service's current item; if not, the current item
        // is looked up in newPlaylist by item and then by uri, and the index is applied only if
        // valid. The playback state is copied either way.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackPosition = servicePlaylist.getCurrentIndex();
                    if (currentTrackPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackPosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackPosition = newPlaylist.indexOf(audioItem);
                            if (currentTrackPosition == -1) {
                                currentTrackPosition = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackPosition)) {
                        newPlaylist.setCurrentIndex(currentTrackPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // WRITE_SETTINGS is granted at install time before API 23 (M), so older platforms always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. The playlist travels through the manager's static slot,
        // and the episode screen starts only after the interstitial step runs the
        // ActivityLaunchAction.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast34443_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast34443_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are built only for a valid position. Apart from Share, every entry needs the
        // bound cache service. Remote tracks that are not downloaded get download, stream and
        // cache-based controls; local or downloaded tracks get play controls based on the
        // playlist's playback state.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null) {
                // True when the service holds this playlist and this row is its current index,
                // whatever the service's playing state.
                boolean playingThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (cacheMenuEnabled) {
                        String location = item.uri;
                        CacheItem.CacheState status = cacheService != null ? cacheService.getState(location) : CacheItem.CacheState.NONE;
                        // Downloading is offered unless the track is already queued, downloading,
                        // downloaded or playing; download-and-play is also left out while the
                        // track is streaming.
                        boolean canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            String downloadAndPlayTitle = cacheService != null ? cacheService.getState(item.uri) == CacheItem.CacheState.STREAMING ? null : getString(R.string.audio_context_menu_download_and_play) : getString(R.string.audio_context_menu_download_and_play);
                            if (downloadAndPlayTitle != null) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, downloadAndPlayTitle);
                            }
                            String downloadTitle = getString(R.string.audio_context_menu_download);
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, downloadTitle);
                        }
                    }
                    String location = item.uri;
                    boolean canCancel = cacheService != null ? cacheService.getState(location) == CacheItem.CacheState.DOWNLOADING : false;
                    if (canCancel) {
                        String cancelTitle = getString(R.string.audio_context_menu_cancel_download);
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, cancelTitle);
                    }
                    CacheItem.CacheState status = cacheService != null ? cacheService.getState(item.uri) : CacheItem.CacheState.NONE;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        String streamTitle = getString(R.string.audio_context_menu_stream);
                        menu.add(CONTEXT_MENU_STREAM, position, 0, streamTitle);
                    }
                    // For the service's current track, pause appears while playing, and stop
                    // appears while playing or paused, together with rewind once the position is
                    // past 0. Other tracks get rewind only when saved progress is above 0.
                    if (playingThisTrack && audioService.isPlaying()) {
                        String titleText = getString(R.string.audio_context_menu_pause);
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, titleText);
                    }
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        String stopTitle = getString(R.string.audio_context_menu_stop);
                        menu.add(CONTEXT_MENU_STOP, position, 0, stopTitle);
                        if (audioService != null && audioService.getPosition() > 0) {
                            String rewindTitle = getString(R.string.audio_context_menu_rewind);
                            menu.add(CONTEXT_MENU_REWIND, position, 0, rewindTitle);
                        }
                    } else {
                        int cacheRewindPosition = 0;
                        if (cacheService != null) {
                            cacheRewindPosition = cacheService.getProgress(item.uri);
                        }
                        if (cacheRewindPosition > 0) {
                            String rewindTitle = getString(R.string.audio_context_menu_rewind);
                            menu.add(CONTEXT_MENU_REWIND, position, 0, rewindTitle);
                        }
                    }
                } else {
                    // This branch reads the playlist's own playbackState, which
                    // updateServicePlaylist copies from the service, instead of asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
                        String playTitle = getString(R.string.audio_context_menu_play);
                        menu.add(CONTEXT_MENU_PLAY, position, 0, playTitle);
                    }
                    if (playingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            String titleText = getString(R.string.audio_context_menu_pause);
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, titleText);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            String stopTitle = getString(R.string.audio_context_menu_stop);
                            menu.add(CONTEXT_MENU_STOP, position, 0, stopTitle);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            String rewindTitle = getString(R.string.audio_context_menu_rewind);
                            menu.add(CONTEXT_MENU_REWIND, position, 0, rewindTitle);
                        }
                    } else {
                        int cacheRewindPosition = 0;
                        if (cacheService != null) {
                            cacheRewindPosition = cacheService.getProgress(item.uri);
                        }
                        if (cacheRewindPosition > 0) {
                            String rewindTitle = getString(R.string.audio_context_menu_rewind);
                            menu.add(CONTEXT_MENU_REWIND, position, 0, rewindTitle);
                        }
                    }
                    // Delete appears only for a track whose download is complete.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        String deleteTitle = getString(R.string.audio_context_menu_delete);
                        menu.add(CONTEXT_MENU_DELETE, position, 0, deleteTitle);
                    }
                }
            }
            // Share is added for every valid row when enabled, even without the cache service.
            if (contextShareEnabled) {
                String shareTitle = getString(R.string.audio_context_menu_share);
                menu.add(CONTEXT_MENU_SHARE, position, 0, shareTitle);
            }
        }  /* playlist != null && playlist.isValidIndex(position) */
    }

    // Custom receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
         * actions; it runs on the main thread through LocalBroadcastManager.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Cache broadcasts: STATUS_CHANGE redraws the list; DELETED shows a toast only when the uri
     * belongs to this playlist; LOADED for either cache file starts a CacheSyncTask and redraws;
     * ERROR shows its message when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(location != null && location.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(location);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if(location != null && location.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(location) != -1) {
                            Toast.makeText(Podcast34443.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if(filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast34443.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is worked out before the playlist field is replaced, so it compares
                // the service with the old playlist; it is true when the service has no playlist
                // or holds one with the same identity.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;

                RepeatMode repeatMode = RepeatMode.OFF;

                // The shuffle mode is read from the old playlist before replacement, so the user's
                // choice survives the reload, while repeat always restarts at OFF.
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast34443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is saved back through the manager right away, with the
                    // repeat and shuffle modes just applied.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                }
            } else if ("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, because the expand
                // request already asked the manager to save; the spinner always stops.
                boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;

                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast34443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast34443.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if(code != null) {
                    // The status name is parsed with valueOf, which throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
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

    /**
     * Ignores every service broadcast unless the service holds this playlist. A state change
     * redraws the list, a position change moves the seek bar and time text when the seek bar
     * exists, and an error message goes to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(currentTime);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * The text is kept in statusText so it survives recreation; the title view is looked up lazily
     * because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text){
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks up the current-time view on first use and reuses it afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback for every
     * playlist track, in the background. It returns a Boolean saying whether anything changed, and
     * onPostExecute redraws the list if so. It reads the activity's playlist and service fields
     * directly from the worker thread, and each loop step checks isCancelled so onStop can end it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = Podcast34443.this.cacheService;
            if(playlist != null && cacheService != null) {
                boolean sdcardAvailable = StorageUtils.isExternalStorageAvailable();
                boolean queueEnabled = StorageUtils.isDownloadAllowed();
                // With the audio service bound, the loop also marks the item being played; without
                // it, only pin and download state is checked.
                if(audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    AudioItem now = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for(int i = 0; i < playlistSize; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String location = item.uri;
                            boolean matchedItem = item.isSameAs(now);
                            if (cacheService.isTracked(location)) {
                                CacheItem cacheItem = cacheService.getItem(location);
                                // A pinned track whose file is missing, or whose storage is
                                // unavailable, is unpinned. A downloaded but unpinned track is
                                // pinned if its file exists and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean exists = sdcardAvailable && cachedFileExists(cacheItem.fileName);
                                    if (exists == false) {
                                        // file is gone - no longer available offline
                                        cacheService.setPinned(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // found downloaded item - check if filename exists
                                    boolean exists = sdcardAvailable && cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        cacheService.setPinned(location, true);
                                    } else {
                                        cacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads are restarted only when downloads are allowed
                                // and the item is remote and not a live stream.
                                if (queueEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (playingThisPlaylist && matchedItem) {
                                        // leave alone
                                    } else {
                                        cacheService.setState(location, CacheItem.CacheState.STOPPED); changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped track is left as it was.
                            if(playingThisPlaylist && matchedItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setState(location, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setState(location, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    cacheService.setState(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    for(int i = 0; i < playlistSize; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String location = item.uri;
                            // Items that need no change are skipped with continue, so changed
                            // becomes true only when a pin or state was actually written.
                            if (cacheService.isTracked(location)) {
                                CacheItem cacheItem = cacheService.getItem(location);
                                if (cacheItem.pinned) {
                                    if (sdcardAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (sdcardAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(location, true);
                                    } else {
                                        cacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxing the Boolean result relies on doInBackground always returning one; a
            // cancelled task does not redraw.
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; read-only or missing
        // storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * On connect, a non-empty service playlist with the same identity replaces the local one, so
     * the screen and the service share one Playlist object, and the adapter switches to it. An
     * empty or missing service playlist receives the local one, and a different non-empty one is
     * left alone. A CacheSyncTask and any auto-play request follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // The binder exposes the service through serviceReference; if that yields null, the
            // playlist and auto-play steps are skipped.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if(cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Like refreshList, this plays the requested track only when the service is
                // stopped, or paused on another playlist.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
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
            // The options menu is rebuilt even without a playlist, so the current-track item
            // reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only audioBound is cleared. audioBindRequested stays true, so onStart issues no
            // second bind while the binding stays in place for the platform to reconnect, and
            // onStop still unbinds it.
            audioBound = false;
        }
    };

    /**
     * On connect, both cache files are loaded unless already marked, the audio service is
     * activated when it holds this playlist, the adapter starts showing cache states, and a
     * CacheSyncTask reconciles them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName rawName, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
            cacheService.loadCacheFileIfNotMarked(OLD_CACHE_FILENAME);
            if(audioService != null) {
                if(playlist != null) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if(cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter stops reading cache states right away, while the cacheService field
            // itself stays set until onStop clears it.
            cacheBound = false;
            pendingCacheTask = null;
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheStatusSource(null);
            }
        }
    };

}
