/*
 * An Android screen that shows one episode from a podcast playlist and lets the user play, pause,
 * seek, stop, share, download, cancel or delete it. The playlist comes from
 * Podcast34533_PlaylistManager or is adopted from AudioService, and currentTrackIndex picks the
 * item that showTrack renders. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop undoes all of that. The connection callbacks and
 * receivers refresh the play/pause buttons, seek bar, status text and menu visibility through
 * shared helpers. Every helper that touches audioService or cacheService checks for null first,
 * because either service may be unbound at any moment.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

/**
 * Episode detail screen built on MivorioActivity; the small overrides below feed the base class
 * its layout, toolbar flags, parent lookup and analytics labels.
 */
public class Podcast34533_Episode extends MivorioActivity {
    /**
     * Holds -1 until onCreate looks the index up once through AppUtils.getActivityIndex; showTrack
     * turns it back into a name for the "Show Track" analytics event.
     */
    int analyticsId = -1;
    private static final boolean handleCustomWindowColor = false;
    private static final boolean isDetailActivity = true;
    private static final boolean toolbarEnabled = true;

    /**
     * Static, so it is shared by every instance; onCreateContextMenu and onPrepareOptionsMenu only
     * offer download entries while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * One static ParentChecker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentHelper = new ParentChecker();

    /**
     * Replaced by onNewIntent, onStart and the audio connection. The audio connection may swap in
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Index of the shown item, or -1 while none is shown. showTrack changes it only after getItem
     * returns an item, and onCreate restores it from the "Track" key.
     */
    private int currentTrackIndex = -1;
    private AudioCacheService cacheService;
    /**
     * cacheBound is set by the connection callback, while cacheBindRequested is set before
     * bindService is called. Together they stop onStart from binding twice and let onStop unbind
     * even if the callback has not arrived yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioService audioService;
    /**
     * Same pairing as the cache flags: serviceConnected comes from onServiceConnected, and
     * audioBindRequested is set whenever bindService is issued.
     */
    private boolean serviceConnected;
    /**
     * Read in onCreateOptionsMenu; when false, the share entry is removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean audioBindRequested;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * each visibility helper checks them before use.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    /**
     * Flipped on every tick of blinkTask, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn;
    private TextView totalTimeText;
    /**
     * Starts as STREAM but is overwritten in every onStart with
     * PodcastPreferences.getDefaultPlayMode. Tapping play and the context entry with id 15 both
     * use it.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The DELETED handler uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Masking opaque white 0xFFFFFFFF with 0xDFFFFFFF gives 0xDFFFFFFF: the same white with alpha
     * 0xDF, which is 223 of 255. This default lasts until applyToolbarColor finds a theme or
     * swatch color.
     */
    private int tintColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady when it receives a real color, and used as the background
     * of the controls and header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept as fields so updatePlayPauseButtons can switch the buttons container between the play
     * and pause actions without creating a new listener each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean getHandleCustomWindowColor() { return handleCustomWindowColor; }

    @Override
    protected boolean isDetailActivity() { return isDetailActivity; }

    @Override
    protected boolean isToolbarEnabled() { return toolbarEnabled; }

    /**
     * Reachability is delegated to the static ParentChecker with a fixed key.
     */
    @Override
    protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34533_activity_title);
    }

    /**
     * Looks the view up lazily. Callers test getSeekBar() != null and then use the seekBar field
     * directly, which relies on this method having cached it; onStop clears the field, so the next
     * call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onStart registers all three receivers through it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Construct our UI
        setToolbarTitle(R.string.Podcast34533_activity_title);

        // The controls layout is placed into a ViewStub at runtime. A stub found for the first
        // time is inflated once; if inflation returns no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and container views for a context menu is what routes a
            // long press to onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The -1 guard means the lookup runs only while no index has been stored yet.
        if (analyticsId == -1)
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34533");

        // Only the saved index is restored here. In a new instance playlist is still null at this
        // point, so the track is actually shown by onStart, which uses currentTrackIndex first and
        // the TRACK_INDEX extra second.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("Track");
            currentTrackIndex = index;
            if (playlist != null && currentTrackIndex != -1) showTrack(currentTrackIndex);
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34533_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Lets the hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 means no swatch color is known yet, so the tint comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * startService is called every time so the service keeps running after this screen unbinds. A
     * bind is added only when none is connected; when one already is, no new onServiceConnected
     * will arrive, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else updateSeekBar();
    }

    /**
     * Null or empty names never match, even though getCurrentFile returns "" when nothing is
     * shown. This keeps broadcasts without a file name from being taken as the shown track.
     */
    private boolean isCurrentFile(String filename) {
        boolean result = (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
        return result;
    }

    /**
     * Returns the uri of the shown item, or "" when there is no playlist or getItem yields null
     * for currentTrackIndex; many cache calls use this value as their key.
     */
    private String getCurrentFile() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * -1 means "take the toolbar theme's swatch color". If the theme attribute resolves to 0,
     * tintColor keeps its previous value. Because -1 is also opaque white (0xFFFFFFFF), asking for
     * pure white takes the theme branch. Any other value becomes the tint directly.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // No color given: use the swatch color of the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                tintColor = color;
            }
        }
        else tintColor = color;

        ImageView vPlay = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the tint color.
        if (vPlay != null) vPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView vPause = (ImageView)findViewById(R.id.pause);
        if (vPause != null) vPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView vCurrentTime = (TextView)findViewById(R.id.time_current);
        if (vCurrentTime != null) vCurrentTime.setTextColor(tintColor);
        TextView vStatusText = (TextView)findViewById(R.id.status_text);
        if (vStatusText != null) vStatusText.setTextColor(tintColor);
        TextView vTotalTime = (TextView)findViewById(R.id.time_total);
        if (vTotalTime != null) vTotalTime.setTextColor(tintColor);
        TextView vTrackText = (TextView)findViewById(R.id.track_text);
        if (vTrackText != null) vTrackText.setTextColor(tintColor);
        TextView vDateText = (TextView)findViewById(R.id.date_text);
        if (vDateText != null) vDateText.setTextColor(tintColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null) v.setBackgroundColor(toolbarColor);

            v = (LinearLayout)findViewById(R.id.episode_header);
            if (v != null) v.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Uses the cache service's state for the file, but swaps in defaultState when the service is
     * unbound or reports NONE. For example, with no cache service and a default of PLAYING, the
     * result is PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState defaultState) {

        CacheState result = CacheState.NONE;
        if (cacheService != null) result = cacheService.getState(file);
        if (result == CacheState.NONE) result = defaultState;

        return result;

    }

    /**
     * STOPPED and READY show an empty status line; every other state shows the description
     * CacheState provides for this context.
     */
    private void updateStatusText(CacheState cacheState) {

        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusText.setText(""); // suppress
            else statusText.setText(cacheState.getDescription(this));
        }

    }

    /**
     * Writes free text such as buffering, byte counts or error messages directly, bypassing
     * CacheState descriptions.
     */
    private void showStatus(String message) {

        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);

    }

    /**
     * Does nothing when there is no playlist or no item at index, and currentTrackIndex then keeps
     * its old value. The index is stored first because getCurrentFile, the menu helpers and
     * syncPlaybackState below all read currentTrackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set the track index to the new item
                currentTrackIndex = index;

                // Display the info for this track
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A date that parses becomes a relative span with a minimum resolution of one
                // minute and abbreviated month and relative words. A date that does not parse is
                // shown as the raw string, and a missing date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date nowDate = new Date();

                    if (pubDate != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else dateString = item.date;

                }

                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null) tv.setText(title);

                tv = (TextView)findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based, so index 0 in a 12-item playlist shows the
                    // x_of_y string with 1 and 12.
                    String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (tv != null) { tv.setText(trackString); tv.setVisibility(View.VISIBLE); }
                }
                else { if (tv != null) tv.setVisibility(View.GONE); }

                tv = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (tv != null) { tv.setText(dateString); tv.setVisibility(View.VISIBLE); }
                }
                else { if (tv != null) tv.setVisibility(View.GONE); }

                tv = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text, while an empty description is
                // shown as an empty view.
                if (tv != null) tv.setText(description == null ? getString(R.string.no_description) : description);

                TextView labelTextView = (TextView)findViewById(R.id.artist_heading);
                View labelLineView = findViewById(R.id.artist_line);
                tv = (TextView)findViewById(R.id.artist_text);
                // The artist heading, its divider line and the artist text are shown or hidden
                // together, based on whether the artist string is non-empty.
                if (item.artist.length() > 0) {
                    if (labelTextView != null) labelTextView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(item.artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelTextView != null) labelTextView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Display the cache state for the file, if any.
                refreshCacheStatus(item.uri);

                // Hide progress if this file isn't downloading now.
                CacheState cacheState = getCacheState(item.uri);
                // The download bar is only meaningful while a download runs;
                // FileDownloaderReceiver makes it visible again on PROGRESS broadcasts.
                if (cacheState != CacheState.DOWNLOADING) hideDownloadProgress();

                // Item durations are in seconds, but the seek bar works in milliseconds, as do
                // getPosition and formatMillis. A 1800-second episode therefore gets a max of
                // 1,800,000.
                if (item.duration > 0) {
                    String durationString = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(durationString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Set seek bar marker to the progress time, if any.
                resetProgress();
                restoreCachedProgress(item.uri);

                // Update the goto playing track menu item
                updateGotoMenuItem();

                // Update download menu items
                updateDownloadMenuItems();

                // Sync the play/pause buttons
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // The category embeds the activity name resolved from analyticsId, and the label
                // is the item title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Compares against the playlist's own current index, not the service's track, so it can be
     * true while nothing is playing.
     */
    private boolean isPlaylistCurrentTrack() {
        boolean result = (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
        return result;
    }

    /**
     * True when the service holds the same playlist and sits on the shown index, whether it is
     * playing, paused or stopped. Many callers combine it with isPlaying or isPaused.
     */
    private boolean isPlayingCurrentTrack() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == currentTrackIndex);
        return result;
    }

    /**
     * The goto entry is shown only with a bound service, a shown track, this playlist active in
     * the service, and a shown track that differs from the playlist's current one. The menu is
     * invalidated only on an actual change, and onPrepareOptionsMenu then recomputes the
     * visibility.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean oldValue = gotoCurrentItem.isVisible();
            boolean newValue = (audioService != null && currentTrackIndex != -1 && isPlaylistActive()
                && !isPlaylistCurrentTrack());
            if (oldValue != newValue) {
                gotoCurrentItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Collects every visibility change into one flag so the menu is invalidated at most once per
     * call.
     */
    private void updateDownloadMenuItems() {

        boolean menuNeedsUpdate = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // An item counts as downloadable only if it is remote and the cache service does not
            // already hold it.
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(file));
            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = (isDownloadable && canDownload(file));
                if (oldValue != newValue) {
                    downloadItem.setVisible(newValue);
                    menuNeedsUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = (isDownloadable && isDownloading(file));
                if (oldValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    menuNeedsUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean oldValue = deleteItem.isVisible();
                // The delete entry depends only on the file being downloaded, regardless of the
                // downloadable check above.
                boolean newValue = (cacheService.isDownloaded(getCurrentFile()));
                if (oldValue != newValue) {
                    deleteItem.setVisible(newValue);
                    menuNeedsUpdate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuNeedsUpdate = true;
            }
        }

        if (menuNeedsUpdate) supportInvalidateOptionsMenu();

    }

    private void setCurrentTime(String time) {

        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }

    }

    /**
     * While the cache service is unbound, the status line keeps whatever it showed before.
     */
    private void refreshCacheStatus(String file) {
        if (cacheService != null) {
            CacheState cacheState = cacheService.getState(file);
            updateStatusText(cacheState);
        }
    }

    private boolean isDownloading(String file) {
        boolean result = false;
        if (cacheService == null) return result;
        CacheState state = cacheService.getState(file);
        result = (state == CacheState.DOWNLOADING);
        return result;
    }

    /**
     * QUEUED and DOWNLOADING count as in progress. An unbound cache service always gives false.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean result = false;
        if (cacheService == null) return result;
        CacheState state = cacheService.getState(file);
        result = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        return result;
    }

    private CacheState getCacheState(String file) {
        CacheState result = CacheState.NONE;
        if (cacheService != null) result = cacheService.getState(file);
        return result;
    }

    /**
     * Returns false while unbound and in the QUEUED, DOWNLOADING, DOWNLOADED and PLAYING states.
     * Every other state, including NONE and error states, allows a new download.
     */
    private boolean canDownload(String file) {

        if (cacheService == null) return false;

        CacheState state = cacheService.getState(file);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING
            || state == CacheState.DOWNLOADED || state == CacheState.PLAYING)
            return false;

        return true;

    }

    /**
     * Reads the last position in milliseconds stored through setProgress. A value of 0 or less
     * leaves the bar and time text unchanged.
     */
    private void restoreCachedProgress(String file) {

        if (cacheService == null) return;

        int progress = cacheService.getProgress(file);
        if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
        }

    }

    /**
     * Returns 0 when there is no seek bar. The result is sent as SEEK_TO, so playback starts where
     * the bar currently points, for example 90000 for a bar at 1:30.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Mirrors the STATE_CHANGED handling, but reads the state from the bound service. When the
     * service is on another track, the play button is shown and blinking stops. Stopped resets the
     * bar and then restores the cached position; Preparing shows buffering only for a remote item
     * that is not downloaded.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            final boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopTimeBlink();
                return;
            }

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                // Start poll for play progress
                updateSeekBar();
                startTimeBlink();

                // Display cacheState
                String file = getCurrentFile();
                CacheState cacheState = resolveCacheState(file, CacheState.PLAYING);
                updateStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopTimeBlink();

                // Display cacheState
                updateStatusText(CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Reset progress bar
                resetProgress();
                restoreCachedProgress(getCurrentFile());
                startTimeBlink();

                // Display cacheState
                String file = getCurrentFile();
                CacheState cacheState = resolveCacheState(file, CacheState.STOPPED);
                updateStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startTimeBlink();

                AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click action always matches the
     * visible button, so tapping anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
    }

    /**
     * Blinking starts only after currentTimeText has been looked up through setCurrentTime, and
     * the text is made visible so each cycle starts from a shown state.
     */
    private void startTimeBlink() {
        if (blinkTask != null) {
            if (currentTimeText != null) {
                blinkTask.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopTimeBlink() {
        if (blinkTask != null) blinkTask.stop();
    }

    private boolean isPlaylistActive() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Each tick shows or hides the time according to timeBlinkOn and then inverts it. Nothing
     * happens until the text view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        }
    );

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast34533_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) showTrack(index);

        }

    }

    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds "title (author, album, date) uri" from the parts that exist. For example, a
            // title "Episode 5" with author "Host" and no album or date gives "Episode 5 (Host) "
            // followed by the uri. Without a playlist the window title is used instead. The result
            // is wrapped in the listening_to string and offered to any app that accepts
            // ACTION_SEND text.
            case R.id.share: {
                String msg = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(currentTrackIndex);
                    if (curItem != null) {
                        String trackTitle = curItem.title;
                        String author = curItem.artist;
                        String album = curItem.album;
                        String pubDate = curItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasAlbum || hasPubDate) {
                            trackTitle += " (";
                            Date date;
                            if (hasAuthor) {
                                trackTitle += author;
                                if (hasAlbum) trackTitle += ", " + album;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasPubDate) {
                                Date dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    trackTitle += DateUtils.formatDateTime(this, dt.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }

                        msg = trackTitle + " ";
                        msg += curItem.uri;
                    }
                }
                else msg = title;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
                startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // The service is rewound whenever this playlist is active in it. The cache
                    // position is cleared for the playlist's current item, and the bar is reset
                    // only when the shown track is the playing one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                // STOP is delivered through startService as an action intent, and only while the
                // service holds this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.download: {
                // With a bound cache service the download is requested directly. Otherwise a
                // DOWNLOAD intent carrying FROM_URI and AUTOPLAY=false starts the service so it
                // can queue the file.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                // Cancelling needs the bound service; there is no intent path for it.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                // Deleting falls back to a DELETE intent carrying FROM_URI when the cache service
                // is not bound.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                // Jumps to the playlist's current item. A toast explains why nothing happened when
                // there is no current index or no playlist.
                int stringId;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    else stringId = R.string.no_current_track;
                }
                else stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15: {
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34533");
                return true;
            }
            case 14: {
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34533");
                return true;
            }
            case 16: {
                // Pausing is forwarded only when the service sits on the shown track.
                if (isPlayingCurrentTrack()) pausePlayback();
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 11: {
                // Starts a download that begins playback when it finishes. A fresh request code
                // from RequestCodes.next() keeps this PendingIntent distinct from earlier ones,
                // since PendingIntents that differ only in extras would otherwise be merged.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int notificationId = RequestCodes.next();
                        PendingIntent resultIntent = Podcast34533.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title,
                            notificationId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, resultIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34533");
                    }
                }
                return true;
            }
            case 12: {
                // Same as the options menu download: a direct call when bound, otherwise an intent
                // with AUTOPLAY=false.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Adds each id at most once, so repeated calls while the same menu is built leave a single
     * entry per action.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing is added unless both the cache service and the playlist exist, so a long press
        // before binding shows only the header and anything the base class adds.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Remote files not yet downloaded can be downloaded, cancelled or streamed. Local or
            // downloaded files go to the else branch, which offers plain play instead.
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
                if (Podcast34533_Episode.downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming only while the file is not streamed, downloaded or played yet
                String file = getCurrentFile();
                CacheState state = cacheService.getState(file);
                // Streaming is offered only outside the STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING and PAUSED states. A NONE or QUEUED file can still be streamed.
                boolean canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                    && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);
                if (canStream) addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingCurrentTrack is evaluated first, and it is true only with a non-null
                // audioService, so audioService is dereferenced only when bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                // Short-circuiting means audioService is read only when isPlayingCurrentTrack has
                // already proved it non-null. Play is offered unless this track is actively
                // playing.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }

            // Reads the seekBar field without a lookup, so rewind is offered only when the bar has
            // been found and sits past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Returns at once for a missing playlist or an invalid index. The playlist is handed to a
     * bound service before any PLAY intent so the TRACK_INDEX extra refers to it. playerType only
     * matters for remote files that are not cached, where it chooses between streaming and
     * downloading first.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) return;

        // Local files and assets play straight away from the bar position, and that position is
        // also saved to the cache so it survives.
        if (item.isLocalFile() || item.isAsset()) {
            // Play the file in the player
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
            if (cacheService != null) cacheService.setProgress(item.uri, position);
            updateStatusText(CacheState.PLAYING);
            startAudioService(intent);
        }
        else if (item.isLiveStream() || !item.isRemote()) {
            // Nothing is played for these items here.
        }
        else {
            // Without the cache service nothing can be played.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isDownloaded(item.uri)) {
                // Play the file in the player
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                cacheService.setProgress(item.uri, position);
                // The label is only a guess until the service reports its state. If the service is
                // on this file and streaming, the label is STREAMING; otherwise it is PLAYING.
                CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheState.STREAMING : CacheState.PLAYING;
                updateStatusText(cacheState);
                startAudioService(intent);
            }
            else {
                // Not cached yet: stream it, or download it first
                if (playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                    cacheService.setProgress(item.uri, position);
                    CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING;
                    updateStatusText(cacheState);
                    startAudioService(intent);
                }
                else {
                    // Download-first mode stores the bar position and then queues the file with
                    // its second argument true. Missing external storage or a false return from
                    // download is reported by toast.
                    if (canDownload(item.uri)) {
                        String filenameToDownload = item.uri;
                        if (filenameToDownload != null && filenameToDownload.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setProgress(item.uri, getSeekPosition());
                                boolean status = cacheService.download(filenameToDownload, true);
                                if (!status)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * PAUSE is sent only when the service holds this playlist and sits on the shown index. The
     * cache state is set to PAUSED first so status queries agree with the paused player.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == currentTrackIndex) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            if (cacheService != null) cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            startService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The goto entry needs this playlist to be the service's, a current index other
                // than -1, and a current index that differs from the shown one.
                gotoCurrentItem.setVisible(isActive && index != -1 && index != currentTrackIndex);
            }
            else gotoCurrentItem.setVisible(false);
        }

        // The download entries also depend on the static downloadEnabled switch. Cancel counts
        // both QUEUED and DOWNLOADING as cancellable.
        if (Podcast34533_Episode.downloadEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isDownloaded(file));
            if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(file));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            if (deleteItem != null) deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this "Track" key back into currentTrackIndex.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast34533_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A restored or previously shown index takes priority over the launch intent's
            // TRACK_INDEX extra.
            if (currentTrackIndex != -1) {
                index = currentTrackIndex;
                showTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Get the most recent play mode from the preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested is set before binding so a second onStart before the callback does
        // not bind again. BIND_AUTO_CREATE creates the service if it is not running, without a
        // startService call.
        if (!serviceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds. When it is already bound, the cache files are loaded again just as the
        // connection callback does.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast34533_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start and stop cycle registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (fileDownloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) broadcastManager.registerReceiver(fileDownloadReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Before the audio service connects this only looks the seek bar up again; the full
        // refresh happens in onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before cacheService is cleared below.
        AudioCacheService.requestSaveCache(Podcast34533_Episode.this, cacheService);

        // Unbinding when only a request is pending also drops that pending connection. Resetting
        // both flags lets the next onStart bind again.
        if (serviceConnected || audioBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) { broadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (fileDownloadReceiver != null) { broadcastManager.unregisterReceiver(fileDownloadReceiver); fileDownloadReceiver = null; }
        if (cacheReceiver != null) { broadcastManager.unregisterReceiver(cacheReceiver); cacheReceiver = null; }

        // Dropping these cached views forces a fresh findViewById on the next use.
        statusText = null;
        seekBar = null;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer touches the time text after the screen
        // is gone.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Receives playback broadcasts from AudioService through the local broadcast manager. These
     * broadcasts stay inside this process.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerTypeCode = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state change counts only for player type 2, and only when the broadcast item
                // matches the playlist's current item and that item is the shown track. Any other
                // change resets the bar and shows the play button.
                if (playerTypeCode == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {

                    // Enum.valueOf requires the STATE extra to be the exact name of a
                    // PlaybackState constant.
                    AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(enumState == AudioService.PlaybackState.Playing);
                    CacheState cacheState;

                    if (enumState == AudioService.PlaybackState.Playing) {
                        // Start poll for play progress
                        updateSeekBar();
                        startTimeBlink();

                        // Display cacheState
                        String file = getCurrentFile();
                        cacheState = resolveCacheState(file, CacheState.PLAYING);
                        updateStatusText(cacheState);
                    }
                    else if (enumState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();

                        // Display cacheState
                        cacheState = CacheState.PAUSED;
                        updateStatusText(cacheState);
                    }
                    else if (enumState == AudioService.PlaybackState.Stopped) {
                        // Reset progress bar
                        resetProgress();
                        startTimeBlink();

                        // Display cacheState
                        String file = getCurrentFile();
                        cacheState = resolveCacheState(file, CacheState.STOPPED);
                        updateStatusText(cacheState);
                    }
                    else if (enumState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(currentTrackIndex);
                            if (trackItem != null && trackItem.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(trackItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playback starts, the goto entry may need to change, because the
                    // playlist is now active in the service.
                    if (enumState == AudioService.PlaybackState.Playing)
                        updateGotoMenuItem();
                }
                else {
                    // Reset progress bar
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Save seek position and show it
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions arrive in milliseconds. They are also stored in the cache service, so
                // reopening the episode restores them through restoreCachedProgress.
                if (isCurrentFile(file)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        String timeString = TimeFormatter.formatMillis(seekTo);
                        setCurrentTime(timeString);
                    }
                    if (cacheService != null) cacheService.setProgress(file, seekTo);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to show for this broadcast
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while this playlist is active there
                // and the index differs from the shown one.
                if (index != currentTrackIndex && isPlaylistActive()) showTrack(index);
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields null, serviceConnected
            // stays false and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            serviceConnected = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service playlist simply receives this one. A matching playlist is
                // adopted so both sides share one instance. A different playlist is replaced only
                // when it is not preparing, playing or paused, so another episode's playback is
                // left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Same playlist: use the one from the audioService.
                        playlist = audioServicePlaylist;
                    }
                    else {
                        if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the time text should stay still, so
                // blinking stops.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            }
            else {
                // Try to get the playlist from the service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist, but only
                // for player type 2 and when its recorded activity class name equals this class or
                // contains its owner name.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String thisActivityName = Podcast34533_Episode.this.getClass().getName();
                    if (thisActivityName.equals(audioServicePlaylist.activityClassName)
                            || thisActivityName.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Tracks progress, cancellation and errors from the downloader for the shown file only;
     * broadcasts for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // Byte counts arrive as longs and are converted to progress units before
                        // reaching the int-based ProgressBar. The bar hides once progress reaches
                        // the total. A total of 0 means the size is unknown, so only the byte
                        // count is shown.
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                        if (total > 0) {
                            // This local string shadows the activity's statusText field.
                            // showStatus still writes into the field's TextView.
                            String statusText = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatus(statusText);
                            int progressValue = TimeFormatter.toProgressUnits(progress);
                            int totalValue = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            String statusText = TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                            showStatus(statusText);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown verbatim. Without
                        // one, the generic ERROR description is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            updateStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps the status line and download menu in step with the cache service. Except for LOADED,
     * every branch applies only to the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files named in the connection callback trigger a menu
                // refresh, because only they affect this screen's items.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast34533_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // isPlayingCurrentTrack guarantees a bound audio service before
                            // getPosition is read. The current position is then stored together
                            // with the DOWNLOADED state; otherwise only the state changes.
                            int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                cacheService.setProgressAndState(file, progress, CacheState.DOWNLOADED);
                            }
                            else cacheService.setState(file, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The deleted notice shows for 4500 ms, that is 4.5 seconds. After that
                        // the status is rebuilt from the player state, or from the cache state
                        // when nothing is playing or paused, and the menu is refreshed.
                        showStatus(context.getString(R.string.status_deleted));

                        // Update status text in a short time.
                        if (handler != null)
                            handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) updateStatusText(CacheState.PLAYING);
                                            else if (audioService.isPaused()) updateStatusText(CacheState.PAUSED);
                                            else if (cacheService != null) updateStatusText(cacheService.getState(getCurrentFile()));
                                        }
                                        else if (cacheService != null) {
                                            CacheState state = cacheService.getState(getCurrentFile());
                                            updateStatusText(state);
                                        }
                                        updateDownloadMenuItems();
                                    }
                                }, 4500);

                        Toast.makeText(Podcast34533_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            updateStatusText(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (stateString != null) {
                            // Enum.valueOf requires the STATUS extra to be the exact name of a
                            // CacheState constant.
                            CacheState cacheState = CacheState.valueOf(stateString);
                            updateStatusText(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tapping play uses the mode from preferences and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34533");
        }

    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound becomes true even if the reference is null, so onStop still unbinds. The
            // two cache files are loaded before any state is read for the shown item.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast34533_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean setProgressSeekBar = true;
                        // When the audio service is already on the shown track, progressUpdater
                        // owns the bar, so the cached position is not applied over the live one.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == currentTrackIndex) {
                                setProgressSeekBar = false;
                            }
                        }
                        if (setProgressSeekBar)
                            restoreCachedProgress(item.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Polls the player once a second on the seek bar's thread while playing. A pause leaves one
     * final update and stops the chain, because the repost happens only while isPlaying is true.
     * It also stops once seekBar or audioService becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == currentTrackIndex)) {
                    int seekTo = audioService.getPosition();
                    // A position of 0 or less is shown as "0:00".
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        String timeString = TimeFormatter.formatMillis(seekTo);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Always looks the seek bar up again. When the service is active on this track, the bar takes
     * the service's duration and position; otherwise it shows the cached position or 0. A new
     * change listener is installed on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                && audioService.currentTrackIndex == currentTrackIndex);
            if (audioService.isActive() && isPlayingCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int seekTo = audioService.getPosition();
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    String timeString = TimeFormatter.formatMillis(seekTo);
                    setCurrentTime(timeString);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem audioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String timeString = TimeFormatter.formatMillis(progress);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The service is seeked only when it is on this
                    // track, but the time text and cached position always follow, so a later play
                    // starts from the bar through SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean isPlayingCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == currentTrackIndex);
                        if (isPlayingCurrentTrack)
                            audioService.seekTo(progress);
                        String timeString = TimeFormatter.formatMillis(progress);
                        setCurrentTime(timeString);
                        if (cacheService != null) cacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service plays this very track; every other case shows
            // play.
            updatePlayPauseButtons(!audioService.isPlaying() || !isPlayingCurrentTrack ? false : true);
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no total-time view.
     */
    private void setTotalTime(String time) {

        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }

    }

}
