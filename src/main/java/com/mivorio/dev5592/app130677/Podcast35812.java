/*
 * Shows one podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks download state. The playlist is
 * either built at once from resource arrays or loaded or expanded by the
 * Podcast35812_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters them in
 * the reverse direction. The fields playlist, audioService and audioCacheService are shared by the
 * UI callbacks, the service connections and the background CacheSyncTask. Autoplay starts from
 * whichever comes last, the service connection or the playlist, and only once both exist. Row
 * menus, toolbar items and track-info dialogs turn user actions into service intents.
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
 * The activity passes itself as the item-click, context-menu and adapter listeners when
 * refreshList creates the PlaylistAdapter, so row events arrive in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast35812 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Static switch that gates the "download" and "download and play" entries of the row context
     * menu; the other download checks still apply when it is on.
     */
    private static boolean downloadMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Six strings for the track-info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them to show or hide each
     * section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll view so the scroll position survives rotation.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * treats info as active and the restored progress dialog can fetch again. showTrackInfo and
     * cancellation clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Uri compared by isNewHtml to decide whether a live stream's metadata is fetched again; it is
     * volatile because listener callbacks may read it off the main thread, and it is kept in the
     * saved state.
     */
    volatile String lastBadHtml;
    /**
     * Set in onServiceConnected from the binder's weak reference and set back to null only in
     * onDestroy; most callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference. It is null until the cache connection arrives and is set to null
     * again when onStop unbinds, so the background sync copies it into a local before use.
     */
    private AudioCacheService audioCacheService;
    /**
     * The four receivers are created and registered in onStart only when null, and onStop
     * unregisters them and sets them back to null, so each registration is paired with one
     * removal.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance on connect
     * or by a newly loaded copy from the playlist manager.
     */
    private Playlist playlist;
    /**
     * At most one sync task is kept here. Every place that starts one cancels the previous task
     * first, and onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource pendingLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    /**
     * Refresh menu item. It is null before the menu exists and when needRefreshAction removed it,
     * which is why startRefreshAnimation can only defer the spinner in that case.
     */
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getAccentColor, and the share code
     * passes it to AppUtils.getAppName for the fallback text.
     */
    int appIndex = -1;
    /**
     * Last toolbar swatch colour reported by onToolbarSwatchReady; a report of -1 leaves the
     * earlier value in place.
     */
    private int toolbarColor;
    private int cachedFlagsA = -536870913;
    private int cachedFlagsB = -536870913;
    /**
     * The binding flag becomes true when bindService is called, before the connection arrives.
     * Together with the bound flag it stops onStart from binding twice and tells onStop that
     * unbindService is needed.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Same pattern for the audio service. playTrack may also start a bind when the service is not
     * bound yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Request codes for the storage permission. They double as context-menu group ids and as the
     * pendingPermissionType values that setRingtoneChecked maps to the TYPE_ flags.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Flag values for SetRingtoneService and getRingtoneTypeName. The alarm type is 4, not its
     * request code 3, so the two sets of constants cannot be swapped.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_GET_INFO is
     * the progress dialog shown while info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;
    /**
     * Request code and row index of a ringtone action waiting for a permission dialog, the system
     * permission prompt or the write-settings screen; -1 means nothing is pending, and every
     * outcome resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * The ringtone, notification and alarm context groups act only when their matching flag is
     * set.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * True when the playlist comes from the playlist manager's JSON file rather than being built
     * inline. It decides whether onStop saves, onRestart reloads and the refresh action appears,
     * and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;
    /**
     * Row to play automatically, read from the launching intent's "AutoPlayTrack" extra on a fresh
     * launch; -1 means none. The connection callback or refreshList uses it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from row 0 once both the playlist and the service exist; onCreate resets it
     * to false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set while the activity is being retained across a configuration change; onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true for manager-backed playlists
     * and kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu starts it; the flag is kept in the saved state for rotation.
     */
    private boolean progressWhenReady;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel clear
     * it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is reset to 0 for new info and restored
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the info error
     * paths post through it to touch dialogs.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time label on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick only flips visibility, so the label shows on one tick and hides on the
            // next; while the view has not been found the tick does nothing and blinkOn stays put.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater re-posts itself only while the service reports playing, so once playback
            // stops the loop ends and the updater must be posted again to resume.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. It still reaches
                    // setProgress, but the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // It posts on the seek bar, and onStop sets seekBar to null, so the next
                        // run stops at the null check instead of touching a detached view.
                        seekBar.postDelayed(Podcast35812.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. Callers pass 86400000 (24 hours), or 0 from onCreate while track
     * info is showing or being fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.action.LOAD", null, this, Podcast35812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35812_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With flags 0, PendingIntent.getService returns an existing matching PendingIntent with its
     * old extras, so the caller gives a fresh requestCode from RequestCodes.next() to keep each
     * track's play intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the row index and player type 2. The playlist
     * id is added only when a playlist exists and the title only when it is non-empty. It also
     * embeds a second PendingIntent that sends a LOAD for this screen's playlist file, so whoever
     * fires the intent can request that playlist again.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast35812_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast35812_PlaylistManager.createLoadIntent(context, "Podcast35812_playlist.json");
        // The embedded load intent gets its own request code, so it does not collide with the
        // outer play PendingIntent.
        int iRequestCode = RequestCodes.next();
        PendingIntent pi = PendingIntent.getService(context, iRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    /**
     * Called with a fetched result or DownloadResult.empty(). It clears the task and item first,
     * so a later save no longer records a fetch in progress and the progress dialog's cancel
     * becomes a no-op. Dialog work is then posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_GET_INFO);
                    String lineSeparator = System.getProperty("line.separator");

                    // A null result and the empty sentinel both take the plain branch: title only,
                    // with no stream section.
                    if (result != null && result != DownloadResult.empty()) {
                        String streamTitle = result.getSongTitle();
                        // A non-empty stream title follows the item title after one blank line,
                        // for example "Morning Show" with "Song A" becomes "Morning Show", an
                        // empty line, then "Song A".
                        trackTitle = streamTitle.length() > 0 ? (item.title + lineSeparator + lineSeparator + streamTitle) : item.title;

                        // A non-zero status picks the online wording, zero the offline wording.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        // Five lines separated by the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        sb.append(status).append(lineSeparator).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, so while lastBadHtml is null
     * any non-null uri counts as new. onPrepareDialog uses it to choose between fetching stream
     * metadata and showing the plain info.
     */
    private boolean isNewHtml(String test) {
        String previous = lastBadHtml;
        return test != null && !test.equals(previous);
    }

    /**
     * The background CacheSyncTask calls this, so the field is read once into a local; otherwise
     * onStop setting it to null between the check and getFilePath would throw. A null or empty
     * file name returns false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text as "title (album, artist, date) uri" inside the listening_to string,
     * leaving out missing parts and their commas. For example, no album, artist "Ann" and a date
     * give "Ep 1 (Ann, Mar 3) uri". Without a title only a non-empty uri is used, and a null item
     * leaves the name empty.
     */
    private String describeItem(AudioItem item) {
        String itemName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                itemName = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The brackets are added only when at least one of album, artist or date is
                // present, so a bare title gives "Ep 1 uri".
                if (hasAlbum || hasArtist || hasDate) {
                    itemName = itemName + " (";
                    if (hasAlbum) {
                        itemName = itemName + album;
                        if (hasArtist) {
                            itemName = itemName + ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and shown as a short date with an
                            // abbreviated month through DateUtils in the device locale.
                            Date parsed = DateParser.parse(date);
                            itemName = itemName + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        itemName = itemName + artist;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            itemName = itemName + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date parsed = DateParser.parse(date);
                        itemName = itemName + DateUtils.formatDateTime(this, parsed.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    itemName = itemName + ")";
                }
                // Adds a single space between the description and the uri.
                if (itemName.length() > 0) itemName += " ";
                itemName += item.uri;
            } else {
                // Untitled items fall back to the bare uri when it is non-empty; otherwise the
                // name stays empty.
                String cacheUri = item.uri;
                if (cacheUri != null && cacheUri.length() > 0) {
                    itemName = item.uri;
                }
            }
        }

        String msg = getString(R.string.listening_to, itemName);
        return msg;
    }

    /**
     * Starts playback of one row. It moves the playlist cursor, takes the item from the adapter
     * and hands the whole playlist to the service. If the cache service knows a saved position for
     * the uri (0 or more), it is sent as SEEK_TO, so playback resumes there and a rewound row
     * starts at 0. Nothing is sent when the row has no item or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seek = audioCacheService.getProgress(item.uri);
                if (seek >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // The title view is dropped so the next setStatusText looks it up again.
            titleView = null;
            // startService alone does not attach this activity, so it also binds unless a binding
            // already exists, with the binding flag marking the request.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when the service's playlist is this screen's playlist. It gates AudioServiceReceiver
     * updates and decides whether prev and next go to the service or only move the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the row index that saveState stored under "listIndex" in this activity's private
     * preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Looks up the time label lazily; if the layout has no such view the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles a newly loaded playlist with the one the service holds, then hands the new one
     * over. If the two differ and are not the same playlist, it returns without handing over, so
     * the service keeps its own list. Otherwise it keeps the playing track under the new indexes,
     * copies the playback state and gives the new object to the service.
     */
    private void syncWithServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist live = audioService.getPlaylist();
            if (live != null) {
                Playlist.ensureInitialized();
                if (!live.matches(playlist)) {
                    if (!live.isSamePlaylist(current)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. For example, a track at index 3 becomes index 4 after
                    // an episode is added at the top.
                    int trackIndex = live.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(live.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = current.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = current.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, leaves the new playlist's
                    // cursor as it was.
                    if (current.isValidIndex(trackIndex)) {
                        current.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied even when the lists match, so the context menu
                // reads an up-to-date state from the playlist.
                current.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.playerType = 2;
        }
    }

    /**
     * Runs when the audio service binding completes. It shares the playlist with the service,
     * restarts the cache sync, handles a pending autoplay and refreshes the menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds the service through a reference; a null result skips the playlist
            // work below but still marks the service bound.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // An empty service takes this screen's playlist. If the service already holds the
                // same playlist, the screen adopts the service's instance so both share one object
                // with its cursor and state. A different playlist is left untouched.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(existing)) {
                        playlist = existing;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(existing);
                        }
                    }
                }
                // Cache states depend on what the service is playing, so the sync restarts now
                // that the service is known.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Autoplay runs only when the service is stopped, or paused on another playlist,
                // so an active session on this playlist is not interrupted. The pending request is
                // consumed either way.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else {
                    if (playFirstOnConnect) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        playFirstOnConnect = false;
                    }
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly known
            // service.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binding completes. It selects the shared cache file, loads this
     * screen's file unless it is already marked, and points the adapter at the service. A LOADED
     * broadcast for either file later triggers another sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast35812_cache.dat");
            // When the service is playing this playlist, it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheStatusSource(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops querying the cache service for row states once the connection is
            // lost.
            audioCacheBound = false;
            pendingLoadTask = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheStatusSource(null);
            }
        }
    };

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and only swaps
     * playlist and cache source afterwards. It then restores the scroll position. The autoplay
     * check mirrors the service connection callback, so whichever of playlist or service arrives
     * second starts playback.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast35812));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as on connection: play only when the service is stopped, or paused
                    // on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no autoplay request pending there is nothing to start.
                    if (!playFirstOnConnect) {
                        return;
                    }
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
                        playTrack(0);
                    }
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in private preferences. RecyclerView.NO_POSITION (no fully visible row) is stored as row 0.
     * It is called from onPause and before a refresh.
     */
    private void saveState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed.
                    editor.commit();
                }
            }
        }
    }

    // The shuffle mode comes from the playlist, else the service, else sequential.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            // The playlist takes precedence; the service is asked only when no playlist exists. In
            // onCreate both are still null, so an inline-built playlist starts SEQUENTIAL.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The repeat mode lives in a preferences file shared under the SoundBoardActivity name and
     * defaults to OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service, the playlist and the shared preference, so getRepeatMode
     * sees the new value. A non-empty message is shown in the one reused Toast, so quick taps
     * replace its text instead of queuing toasts. The options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg == null || msg.length() <= 0) {
                return;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. With no service connected the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast35812.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast35812");
                    return;
                }
                return;
            }
            // Pause and stop only forward the service's own action; they do nothing while the
            // service is not connected.
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast35812.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast35812.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }
            // When the service plays this playlist, previous is the service's job. Otherwise only
            // the local cursor moves and the rows redraw, without starting playback. With no
            // playlist an error toast is shown.
            if (viewId == R.id.prev) {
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
                    return;
                }
                Toast.makeText(Podcast35812.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Next follows the same routing as previous, with the local step marked MANUAL for the
            // playlist's advance logic.
            if (viewId == R.id.next) {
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
                    return;
                }
                Toast.makeText(Podcast35812.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Toggles between SHUFFLE and SEQUENTIAL, treating any mode other than SEQUENTIAL as
            // on. Only the playlist is changed here, and the result is shown in the shared toast.
            if ((viewId == R.id.indicator_shuffle)) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
                return;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
            // stored preference rather than the playlist's field.
            if ((viewId == R.id.indicator_repeat)) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                return;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, it only records the request, and onCreateOptionsMenu
     * starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean wait = true;
        if (refreshItem != null) {
            wait = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = wait;
    }

    /**
     * Collapses the spinner and clears any deferred request, so a later menu rebuild does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The playlist is published through the manager's static holder before SAVE is sent, because
     * the intent carries only the file name; the manager reads the object from the holder.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.action.SAVE", null, this, Podcast35812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35812_playlist.json");
        Podcast35812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad container once the base class signals a delayed
        // load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35812_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour was found, so the previous toolbar colour stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the permission is checked again. If granted, the
        // stored ringtone request resumes through setRingtoneChecked; if not, it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneChecked(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores every audio broadcast unless the service is playing this playlist. State changes
     * redraw the rows, position changes move the seek bar and time label (position 0 when the
     * extra is missing), and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the rows, deletions of a uri in this
     * playlist show a toast, a LOADED for one of this screen's two cache files restarts the sync
     * and redraws, and non-empty errors are toasted.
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
                String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(cacheUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String cacheUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(cacheUri) != -1) {
                        Toast.makeText(Podcast35812.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the shared cache file and this screen's own file matter; other screens'
                // loads are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast35812_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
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
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast35812.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither action
     * changes this screen.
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

    /**
     * Saves the track-info dialog text, the fetch in progress, the refresh flags and the status
     * text, so onCreate can rebuild the same state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch runs; onCreate then treats track info as active,
        // and the progress dialog can fetch it again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is not written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, which is the last
        // callback sure to run before the process can be killed.
        saveState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so findViewById below can resolve the recycler.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast35812_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter never changes the recycler's own size, so fixed size skips relayout when
        // rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Guards the accent lookup so it runs only while the field is still unset.
        if (appIndex == -1) {
            appIndex = AppUtils.getAccentColor(this);
        }
        boolean trackInfoActive;
        // Restores the state written by onSaveInstanceState. trackInfoActive becomes true when the
        // dialog was showing or a fetch was running, which later shortens the playlist load age to
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is pushed back into the title view.
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent fromIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so rotating the screen does not start
        // the track again.
        if (fromIntent != null && savedInstanceState == null) {
            autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
            fromIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // A load or expansion already in progress in the manager is not started twice. In that
        // case the playlist arrives through PlaylistManagerReceiver once onStart has registered
        // it.
        if (!Podcast35812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35812_track_types, R.array.Podcast35812_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When the info dialog is showing or a fetch is running,
                // 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L; // 24 hours
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four track resource
                // arrays, given this screen's name and episode detail activity, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast35812/podcast_playlist_137";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast35812_track_files, R.array.Podcast35812_track_titles,
                        R.array.Podcast35812_track_descriptions, R.array.Podcast35812_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35812_Episode";
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a manager job, the expandable and refresh flags are
            // computed here; after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35812_track_types, R.array.Podcast35812_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is restored so the user still sees the job
            // running.
            if (Podcast35812_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service (created on demand by BIND_AUTO_CREATE) and both starts and binds
     * the cache service, so the cache service keeps running after this activity unbinds. It then
     * registers the cache, audio, ringtone and playlist-manager receivers with the local broadcast
     * manager.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag stops a second bindService while a connection is still pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast35812_cache.dat");
            }
        }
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists refresh on return. An EXPANDED status triggers a new
        // expansion and a SAVED status a load with the 24-hour limit (86400000 ms); other statuses
        // do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast35812_PlaylistManager.readStatus(Podcast35812.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000L; // 24 hours
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast35812_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled before the services go away, so its loop stops at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection has not arrived yet, because bindService was already
        // called while the binding flag was set.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter is detached from the cache service before the service reference is set to
        // null below, so row binding does not use a stale service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheStatusSource(null);
        }
        // The cache save is requested before unbinding, while the reference may still be valid.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views and the spinner are reset, so the next start looks the views up again and
        // the progress updater stops.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, so its callback does not touch a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        String eventName = null;
        eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Below API 23 (Android M) an app needs no runtime approval to write system settings, so true
     * is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE; if there is no TelephonyManager
     * it assumes telephony is present.
     */
    private boolean hasTelephony() {
        boolean mobileConfigAvailable = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int type = telMgr.getPhoneType();
            mobileConfigAvailable = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return mobileConfigAvailable;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; a back-press
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a row as ringtone, notification or alarm once storage permission is granted. type is a
     * request code from 1 to 3. Without permission the code and row are kept pending and
     * permission is requested, optionally after a rationale dialog; onRequestPermissionsResult
     * finishes the job. With permission the code is mapped to its flag, for example 3 to
     * TYPE_ALARM 4, and the pending values are cleared.
     */
    private void setRingtoneChecked(int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(Podcast35812.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast35812.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult knows which ringtone type to set.
                                ActivityCompat.requestPermissions(Podcast35812.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                // The early returns keep the pending row, which the permission result needs.
                return;
            }
            ActivityCompat.requestPermissions(Podcast35812.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                type = TYPE_RINGTONE;
                setRingtone(index, type);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                type = TYPE_NOTIFICATION;
                setRingtone(index, type);
                break;
            case ALARM_PERMISSION_REQUEST:
                type = TYPE_ALARM;
                setRingtone(index, type);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Stores the pending request and offers the system write-settings screen for this package; the
     * result returns to onActivityResult with WRITE_SETTINGS_REQUEST. Declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 map to the ringtone, notification and alarm flags and use the stored row. An
     * empty grantResults array, as when the request is interrupted, counts as denied. The pending
     * values are cleared for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Background pass that makes each playlist row's cache record agree with files on disk and
     * with what the service is playing. It reads the playlist and service fields from the worker
     * thread. It returns whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, so a concurrent onStop cannot clear it while the loop runs.
            AudioCacheService audioCacheService = Podcast35812.this.audioCacheService;
            boolean updated = false;
            // Nothing is done, and false is returned, without both a playlist and a cache service.
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoCache = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another playlist, an empty placeholder item is
                    // compared instead of its current item.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked on every row, so cancel(true) from onStop or a
                    // restart ends the pass quickly.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean pendingItem = item.isSameAs(currentItem);
                            // Only uris that the cache service already tracks have records to fix
                            // up.
                            if (audioCacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheUri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        // We don't have the file, but flagged as downloaded.
                                        audioCacheService.setPinned(cacheUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(cacheUri, true);
                                    } else {
                                        audioCacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only when downloads are allowed
                                // and the item is remote and not a live stream.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        boolean isLive = item.type.isLiveStream();
                                        if (! isLive) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !pendingItem) {
                                        audioCacheService.setState(cacheUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING from the
                            // service's mode, or PAUSED. When the service is neither playing nor
                            // paused, the row is left as it is.
                            if (isCurrent && pendingItem) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    audioCacheService.setState(cacheUri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(cacheUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run, because play
                    // states cannot be known.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (audioCacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheUri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        // We don't have the file, but flagged as downloaded.
                                        audioCacheService.setPinned(cacheUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(cacheUri, true);
                                    } else {
                                        audioCacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null && audioCacheService == null) {
                    // No cache
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object updated) {
            Boolean bUpdated = (Boolean) updated;
            // Rows redraw only for an uncancelled pass that changed something; cancelled tasks and
            // no-change passes cost no redraw.
            if (!isCancelled() && bUpdated && recyclerView != null) {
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
     * Checks in order that storage is mounted, a playlist exists and the index is valid. Live
     * streams are refused, and so is the ringtone type on devices without telephony, while
     * notification and alarm sounds are still allowed there. The item, folder and type then go to
     * SetRingtoneService. type must be a TYPE_ flag because the error messages name it through
     * getRingtoneTypeName.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else {
                        if (!hasTelephony()) {
                            if (type == TYPE_RINGTONE) {
                                String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the flags 1, 2 and 4; any other value, including the alarm request code 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a click on no row, are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35812_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen takes the playlist from the manager's static holder, so it is
        // published before launch; the launch runs as the action after an interstitial.
        Podcast35812_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast35812.this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds a row's menu with the row index as item id and the action as group id, which
     * onContextItemSelected decodes. Remote items not yet downloaded get download, stream and
     * transport entries. Local or downloaded items get play, pause, stop, rewind and delete based
     * on the playlist's stored playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while streaming, so a
                        // streaming row gets only the background download.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_GROUP_START_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_GROUP_BACKGROUND_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered when the current track plays or is paused, with rewind when
                    // its position is past 0. Other rows get rewind only when the cache has a
                    // saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch reads the playback state copied into the playlist instead of
                    // asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current track and is playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the context menu. They stay clear of the request codes 1 to 3, which are also
     * used as groups, so each group maps to exactly one case below.
     */
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    private static final int CONTEXT_GROUP_START_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_BACKGROUND_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;

    /**
     * The menu item id is the row index, and -1 goes straight to the base class. Groups that are
     * not handled return the base class's answer directly; handled groups return true.
     */
    @Override
    public
    boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        int index = menuItem.getItemId();
        if (index != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                // The ringtone groups act only when their pending flag is set. On API 23 and later
                // the write-settings permission is obtained first.
                case RINGTONE_PERMISSION_REQUEST:
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case ALARM_PERMISSION_REQUEST:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                // Remote, non-live items are downloaded with a PendingIntent that plays the row
                // when the download ends. A bound cache service is called directly; otherwise the
                // same request goes to the service as a DOWNLOAD intent with AUTOPLAY.
                case CONTEXT_GROUP_START_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                String title = item.title;
                                PendingIntent playPI = createPlayPendingIntent(this, playlist, index, title, requestCode);
                                if (playPI != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true, playPI);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPI);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast35812");
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    break;
                // Background download without autoplay, by direct call or by intent, just like the
                // start-download case.
                case CONTEXT_GROUP_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play and stream take the same path; the row's cached state decides how the
                // service plays it.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast35812");
                    break;
                // Pause and stop act only on the current track of the playlist the service is
                // playing; other rows are ignored without a message.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Podcast35812.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, Podcast35812.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track the service seeks to 0 and the saved position is set to 0.
                // On other rows only the saved position is set to 0, which playTrack later sends
                // as SEEK_TO 0. Rows redraw when either happened.
                case CONTEXT_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                        boolean hasChanges = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            hasChanges = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                hasChanges = true;
                            }
                        }
                        if (hasChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The DELETED broadcast from the cache service later shows a toast for uris in
                // this playlist.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case CONTEXT_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String txt = describeItem(item);
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                if (txt.length() == 0) {
                                    txt = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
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
                default:
                    result = super.onContextItemSelected(menuItem);
                    return result;
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED swap in the new playlist while keeping
     * the user's repeat and shuffle modes, reconcile it with the service and redraw. NOT_LOADED
     * falls back to expanding from resources. An ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, so only then does the service receive the new object.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast35812_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back at once. The expand path skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast35812_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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
     * Publishes an empty playlist shell with this screen's name, source, modes and detail activity
     * through the static holder. It then passes the four resource array ids for the manager to
     * fill it, asks for a save afterwards and starts the spinner. The result returns as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast35812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast35812/podcast_playlist_137";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast35812_Episode";
        Podcast35812_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35812_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35812_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35812_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35812_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast35812_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is always shown as an action with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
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
        // Refresh is kept only for manager-backed playlists, and a spinner deferred by
        // startRefreshAnimation starts once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service plays this playlist and the
        // playlist has a current index; the service connection and playlist updates rebuild the
        // menu to refresh this.
        MenuItem playingItem = menu.findItem(R.id.goto_current_track);
        if (playingItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaying && trackIndex != -1) {
                    visible = true;
                }
            }
            playingItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An intent chosen by a case is launched after the base class has had its turn. Cases that
     * leave result false, such as the shuffle items, are passed on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The break leaves the detail intent set, so the episode screen opens at the
                    // current track; otherwise a toast says there is none.
                    if (isPlaying && trackIndex != -1) {
                        intent = new Intent(this, Podcast35812_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast35812_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.shuffle_mode_off:
                result = false;
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                result = false;
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                result = true;
                saveState();
                // The scroll position is saved before the playlist is replaced by the expansion.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast35812");
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast35812.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                result = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                result = true;
                String itemName = "";
                // With an active service, the share text uses its now-playing text, unless that is
                // the no_track placeholder, followed by the current item's uri. Otherwise it
                // describes the playlist's current item, and falls back to the app name when
                // nothing applies.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (itemName.length() > 0) {
                            itemName += " ";
                        }
                        itemName += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemName = describeItem(playlist.getCurrentItem());
                }
                String text = itemName;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }
                Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(txtIntent);
                break;
            default:
                result = false;
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        if (intent != null) {
            startActivity(intent);
        }
        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only mounts fail this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the managed dialogs once; later showDialog calls reuse them and go through
     * onPrepareDialog. The info dialog's OK and cancel clear showingTrackInfo so it is not
     * restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the title and shows each of artist, album, year, stream stats
     * and description with its heading and divider only when the text is non-empty, hiding empty
     * ones with GONE. For the progress dialog it starts the fetch, so restoring the managed dialog
     * after recreation restarts it.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // description text has been laid out and the scroll view has a height
                            // to scroll.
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
            // Live streams fetch stream metadata only when isNewHtml allows it and otherwise show
            // the plain info at once. Asset items read their tags through an asset file
            // descriptor, and other items through a remote info task; each result arrives in a
            // listener that calls showTrackInfo.
            case DIALOG_GET_INFO:
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            Downloader.DownloadListener streamListener = new Podcast35812TrackInfoDownloadListener(this, trackItem);
                            Downloader streamTask = new Downloader(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        TrackInfoTask.Listener listener = new Podcast35812TrackInfoLoadedCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Asset paths are relative to the playlist folder, for example
                                    // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next
                    // main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setStatusText(String newStatus) {
        // The text is stored so onSaveInstanceState can carry it across recreation; the title view
        // is looked up lazily because playTrack and onStop set it to null.
        statusText = newStatus;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newStatus);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved values are read back in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }
}
