/*
 * Shows one podcast episode from a playlist and controls its playback, download and cached copy.
 * onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop undoes all of this, so the service fields may be null at any moment and
 * every use checks them. showTrack fills the views for the track at trackIndex. The connection
 * callbacks, the receivers and syncWithService then keep the play/pause controls, seek bar, status
 * text and menu items in step with the services. startPlayback picks direct play, cached play,
 * streaming or download-then-play from the item type, its cache state and the requested
 * PlayerType.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast36893_Episode extends MivorioActivity {
    /**
     * Static and never reassigned here. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and onCreateContextMenu leaves out the two download entries.
     */
    private static boolean downloadsEnabled = true;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. In this class it is
     * read only to build the analytics category in showTrack.
     */
    int episodeId = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true just before bindService is called, so it is true while a connection is still
     * pending. onStop unbinds when either this or audioServiceBound is set, which also releases a
     * bind that never connected.
     */
    private boolean audioBindRequested;
    /**
     * Plays the same role for the cache service connection as audioBindRequested does for the
     * audio one: it blocks a second bind in onStart and tells onStop to unbind.
     */
    private boolean cacheBindRequested;
    /**
     * Set in onServiceConnected even when the binder gives back a null service, so code that needs
     * the service checks cacheService itself rather than this flag.
     */
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only after playlist.getItem
     * accepted the index. It is saved as "Track" so that onStart can show the same track again
     * after recreation.
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * True only after onServiceConnected got a non-null AudioService. While it is true,
     * startAudioService skips binding and refreshes the seek bar directly.
     */
    private boolean audioServiceBound;

    /**
     * Fixed at true in this class. When it is false, onCreateOptionsMenu removes the share item
     * instead of pinning it to the action bar.
     */
    private boolean showShare = true;
    /**
     * Starts as STREAM and is replaced in onStart by the preferred mode from PodcastPreferences.
     * Both the play button and the context menu's Play entry pass it to startPlayback.
     */
    private PlayerType playSource = PlayerType.STREAM;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    /**
     * Used only to bring the status text back 4500 ms after a DELETED broadcast replaced it with
     * the deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * The four menu item fields are captured in onCreateOptionsMenu and stay null until the
     * options menu has been built, so every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
    /**
     * Toggled on each blinkTimer tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible;
    private SeekBar seekBar;
    private TextView statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Tint for the control icons and texts until applyThemeColor replaces it with a theme color or
     * a toolbar swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Looks the seek bar up lazily, because onStop clears the field and the next caller has to
     * find the view again. Callers use the seekBar field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The cache state wins over the state implied by playback unless it is NONE or the cache
     * service is not bound. For example, a Playing event for a file whose cache state is
     * DOWNLOADED shows the downloaded status, while a file with state NONE shows PLAYING.
     */
    private CacheState resolveCacheState(String fileUri, CacheState fallbackState) {
        CacheState state = (cacheService != null) ? cacheService.getState(fileUri) : CacheState.NONE;

        return (state != CacheState.NONE) ? state : fallbackState;
    }

    /**
     * A color of -1 asks for the color of the theme named by the toolbar_theme attribute. If that
     * attribute does not resolve (id 0), themeColor keeps its previous value. Each view lookup is
     * null-checked because the controls come from a ViewStub that may not have inflated.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with themeColor, so the play
            // and pause glyphs take on the swatch or theme color.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(themeColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }

    /**
     * Returns false without a bound cache service. The result decides whether cancelling a
     * download is offered in the options and context menus.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheState state = cacheService.getState(fileUri);

        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatchBody of -1 means no body color was extracted, and the control and header backgrounds
     * are left as they are. swatchTitle goes to applyThemeColor, where -1 falls back to the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBody, int swatchTitle) {
        if (swatchBody != -1) {
            toolbarColor = swatchBody;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitle);
    }

    /**
     * Builds the screen: it inflates the playback controls, wires the play, pause and buttons
     * views, resolves episodeId, restores a saved track index, loads the banner ad, routes volume
     * keys and applies the theme tint. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36893_activity_title);

        // The controls layout is swapped into the stub at runtime. If inflation returns null the
        // stub is hidden, and every later lookup of a control view then finds nothing and skips
        // its work.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons get a click listener and a context menu, so a long press opens the options
        // built in onCreateContextMenu. updateControls later shows only one of the two at a time.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance. The -1 check keeps the value when onCreate runs again on the
        // same object.
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast36893");
        }

        // Bundle.getInt returns 0 when "Track" is absent. At this point in a fresh instance
        // playlist is still null, so the restored index is shown by onStart instead.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist is already set and no track is shown. It replaces the playlist
        // with the manager's current one and shows the intent's TRACK_INDEX, or -1, which
        // showTrack accepts only if the playlist has an item there.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36893_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint right away. onToolbarSwatchReady may override it later
        // with a swatch color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired. The cache save is requested first, while cacheService
     * is still set, and the service fields are cleared after unbinding so later calls see them as
     * unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding when only a request is pending releases a connection that has not called back
        // yet. Clearing audioService also stops progressUpdater, which stops rescheduling once it
        // sees null.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so that the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Chooses how to play the shown track. Assets and local files play directly. Remote files play
     * from the cache when downloaded; otherwise they stream when STREAM is requested or are
     * downloaded with autoplay. Live streams and unsupported types do nothing. Every PLAY intent
     * carries the track index and the seek bar position in milliseconds.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // We don't have a valid playlist or trackIndex
            return;
        }

        // When the service is bound it receives this playlist and is marked active before the PLAY
        // intent is sent. When it is not bound yet, this step is skipped and startAudioService
        // binds it afterwards.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Assets and local files need neither the cache nor the network. The seek position is
        // still stored with the cache service, when it is bound, so the file's progress matches
        // where playback starts.
        if (audioItem.isAsset() || audioItem.isLocalFile()) {
            // Play the file directly

            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            // The seek bar's progress is in milliseconds, because showTrack sets its max to
            // duration × 1000. A bar at 90000 therefore starts playback 90 s in, and with no seek
            // bar the value is 0.
            int seekTo = getSeekPosition();
            service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);

            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekTo);
            }

            setStatusText(CacheState.PLAYING);
            startAudioService(service);
            return;
        }

        // Live streams are not started from this screen, so the method returns without sending
        // anything.
        if (audioItem.isLiveStream()) {
            return;
        }

        if (!audioItem.isRemote()) {
            // Not a supported type
            return;
        }

        // From here on only remote items remain, and each of these paths reads or changes cache
        // state, so an unbound cache service stops playback with a toast.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A downloaded copy is preferred over the network whatever playerType was requested.
        if (cacheService.isDownloaded(audioItem.uri)) {
            // The file is cached so just play it from there

            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            cacheService.setProgress(audioItem.uri, seekTo);

            // The status reads STREAMING only when the service is already streaming this same
            // file; otherwise it reads PLAYING.
            setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioService(service);
            return;
        }

        // Reached only for remote files that are not downloaded.
        if (playerType == PlayerType.STREAM) {
            // Streaming was requested so just stream the track

            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            service.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);

            cacheService.setProgress(audioItem.uri, seekTo);

            // The reverse of the cached branch: PLAYING only when the service is already playing a
            // local copy of this file; otherwise STREAMING.
            setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioService(service);
            return;
        }

        // Stops when the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. DOWNLOADED cannot
        // reach this point, because the cached branch above already returned.
        if (!canDownload(audioItem.uri)) {
            // Something already in progress or the file is unsupported
            return;
        }

        // Download and automatically play the track

        final String path = audioItem.uri;
        // The seek position is stored before download(path, true) is requested, and a false result
        // is reported with a toast. Without external storage nothing is queued. An empty uri skips
        // the whole block silently.
        if (path != null && path.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {
                cacheService.setProgress(audioItem.uri, getSeekPosition());
                if (!cacheService.download(path, true)) {
                    Toast.makeText(Podcast36893_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Plays using the preferred source from playSource, then records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playSource);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36893");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The listeners are kept as fields so that updateControls can switch the buttons view between
     * play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Shows pause while playing and play otherwise, and points a tap on the surrounding buttons
     * view at the matching action. Views are looked up lazily because the controls come from a
     * ViewStub.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null or empty uri never matches. Because getCurrentUri returns "" when nothing is shown, a
     * broadcast for any file also fails to match while no track is displayed.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0) && (fileUri.equals(getCurrentUri()));
    }

    /**
     * @return The uri of the current track in the playlist
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not look at the
     * audio service's track index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private void setTotalTimeText(final String timeText) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The bar is visible only while progress < max. For example, 40/100 shows it, 100/100 hides
     * it, and 0/0 hides it as well.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaybackPosition(String fileUri, CacheState state) {
        if (fileUri != null && cacheService != null && playlist != null) {
            // Without the audio service on this track the position is unknown (-1), and only the
            // state is saved, leaving the stored position as it was.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

            // A known position and the new state are written together. Otherwise only the state
            // changes and the stored progress stays as it was.
            if (position != -1) {
                cacheService.setProgressAndState(fileUri, position, state);
            } else {
                cacheService.setState(fileUri, state);
            }
        }
    }

    /**
     * Applies a state change that the audio service broadcast for the shown track. Playing
     * refreshes the seek bar and the ticking updater, Paused blinks the time, and Stopped zeroes
     * the bar. Preparing shows the buffering text only for remote files that have no cached copy.
     */
    private void updatePlaybackState(AudioService.PlaybackState playbackState) {
        updateControls(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            // The blinking time is how a paused track is signalled, and stopBlink in every other
            // branch makes the text visible again.
            startBlink();
            setStatusText(CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Unlike syncWithService, a live Stopped event does not restore the saved progress, so
            // the bar stays at 0:00.
            resetProgress();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (cacheService == null ||
                        !cacheService.isDownloaded(audioItem.uri))) {
                    // It's not cached so it can possibly be streamed
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Brings the controls up to date from the service's current state when the screen shows a
     * track or resumes. It mirrors updatePlaybackState, except that Stopped restores the saved
     * progress after zeroing the bar.
     */
    private void syncWithService() {
        // Handle syncing all the controls with their current state -- it's possible
        // that they were changed while we were not running

        if (audioService == null) {
            return;
        }

        // Sync the playing state with the play/pause controls
        if (!isCurrentTrackPlaying()) {
            updateControls(false);
            stopBlink();
            return;
        }
        // isCurrentTrackPlaying checks only the playlist and the track index, so the service's own
        // isPlaying decides whether play or pause is shown.
        updateControls(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            restoreProgress(getCurrentUri());
            stopBlink();
            setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null && audioItem.isRemote()) {
                if (cacheService == null || !cacheService.isDownloaded(audioItem.uri)) {
                    // It's not cached so it can possibly be streamed
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }

    }

    /**
     * Counts only DOWNLOADING; QUEUED is left out. updateMenuVisibility uses this for the cancel
     * item, while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(final String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheState state = cacheService.getState(fileUri);

        return (state == CacheState.DOWNLOADING);
    }

    /**
     * True when the service holds the same playlist, whatever track it is on and whether or not it
     * is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the track check to isPlaylistPlaying. It means the service is positioned on the shown
     * track, not that audio is playing.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Without a bound cache service it returns false. A file in state NONE, CANCELLED or ERROR can
     * be downloaded; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING cannot.
     */
    private boolean canDownload(final String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheState state = cacheService.getState(fileUri);
        return !(state == CacheState.QUEUED || state == CacheState.DOWNLOADING ||
                state == CacheState.DOWNLOADED || state == CacheState.PLAYING);
    }

    private void restoreProgress(String fileUri) {
        if (cacheService == null) {
            return;
        }

        // Restore the progress, if any, for the file
        int position = cacheService.getProgress(fileUri);
        // Only a positive saved position moves the bar. A stored 0 leaves it where the caller put
        // it, which is usually 0 after resetProgress.
        if (position > 0 && getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
    }

    /**
     * Fills the seek bar from the live player when the service is prepared on the shown track, and
     * from the cache's saved progress otherwise. It then installs the drag listener and updates
     * the play/pause controls. It returns early when either the seek bar or the service is
     * missing.
     */
    private void setupSeekBar()
    {
        // The seek bar is always looked up again here instead of going through getSeekBar, so a
        // view cleared by onStop is found afresh.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Show the current position if we're playing in the currently selected playlist
        // and this track is current or paused
        boolean isPlaying =
                ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.currentTrackIndex == trackIndex);

        // This default is written to the total-time text only on the prepared path, and only when
        // the duration is not positive.
        String durationText = "0:00";

        if (audioService.isPrepared() && isPlaying) {
            // The current track is available in the playback service
            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();

            String string;
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                string = TimeFormatter.formatMillis(seekPosition);
            } else {
                seekBar.setProgress(0);
                string = "0:00";
            }

            setCurrentTimeText(string);

            // Now the total time
            int duration = audioService.getDuration();
            if (duration > 0) {
                durationText = TimeFormatter.formatMillis(duration);
            }

            setTotalTimeText(durationText);

            // Starts the one-second progressUpdater chain only while audio is actually playing. A
            // paused track shows a fixed position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // The service is not on this track, so the last saved position for the shown file is
            // displayed instead.
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if (cacheService != null && audioItem != null) {
                int playPosition = cacheService.getProgress(audioItem.uri);
                String string;
                if (playPosition > 0) {
                    seekBar.setProgress(playPosition);
                    string = TimeFormatter.formatMillis(playPosition);
                } else {
                    seekBar.setProgress(0);
                    string = "0:00";
                }

                setCurrentTimeText(string);
            } else {
                seekBar.setProgress(0);
            }
        }

        // Dragging the bar always saves the new position for the shown file. The player seeks only
        // when the service is on the shown track, so a stopped track starts from the dragged point
        // through getSeekPosition the next time it plays.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // This will be invoked when the progress level changes
                if (fromTouch && audioService != null) {
                    boolean isPlaying =
                            ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    audioService.currentTrackIndex == trackIndex);

                    if (isPlaying) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This will be invoked when the user first touches the SeekBar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This will be invoked when the user finished successfully dragging the SeekBar

            }
        });

        // Pause is shown only when the service is playing and is on the shown track.
        updateControls(audioService.isPlaying() && isPlaying);
    }

    /**
     * Starts the service with the given intent and binds to it if it is not bound yet. The
     * connection callback then calls setupSeekBar, which otherwise runs right away.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        // The PLAY intent doubles as the bind intent. audioBindRequested makes onStop unbind it
        // even if it never connects.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Offers going to the playing track when the service holds this playlist and the playlist's
     * current track is not the one shown. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean matches = (audioService != null && trackIndex != -1 &&
                                isPlaylistPlaying() && !isCurrentTrack());
            if (visible != matches) {
                gotoCurrentTrackItem.setVisible(matches);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility later
     * changes, so that updateGotoItemVisibility and updateMenuVisibility can toggle them without
     * rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the item always stays in the action bar with the share icon.
        // Otherwise it is removed from the menu.
        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes the menu each time it is prepared. Go-to-current appears when the service shares
     * this playlist and the playlist's current index is neither -1 nor the shown track. Download,
     * cancel and delete then follow the cache state of the shown file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isThis &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Show the download/cancel download/delete file options as appropriate for
        // the current track/file
        // But first check if we even support downloads and return immediately
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        // Download appears for remote, not yet downloaded files that canDownload accepts. Cancel
        // appears when the file is queued or downloading. Delete appears only for downloaded
        // files.
        String fileUri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isSupported = (audioItem != null &&
                audioItem.isRemote() && !cacheService.isDownloaded(fileUri));

        if (downloadItem != null) {
            downloadItem.setVisible(isSupported && canDownload(fileUri));
        }

        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(isSupported && isQueuedOrDownloading(fileUri));
        }

        if (deleteItem != null) {
            deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options item has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds "Title (Artist, Album, date) uri" from whichever parts exist and sends it as
            // plain text, wrapped in the listening_to string. With no playlist the activity's
            // window title is shared instead.
            case R.id.share:
            {
                String message = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // The parenthesis is opened whenever any part is present. For example,
                        // album "Show" with no artist and an unparseable date gives "Ep 5 (Show) "
                        // followed by the uri. With only an unparseable date the result is "Ep 5
                        // () " followed by the uri.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date fileDate = DateParser.parse(date);
                                    if (fileDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, fileDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                // Without an artist the album comes first, so no leading comma is
                                // added before it.
                                trackTitle += album;
                                if (hasDate) {
                                    Date fileDate = DateParser.parse(date);
                                    if (fileDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, fileDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date fileDate = DateParser.parse(date);
                                if (fileDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, fileDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        trackTitle += audioItem.uri;
                        message = trackTitle;
                    }
                    // With a playlist, the window title is replaced by the built message, even
                    // when no item was found and the message is still empty.
                    title = message;
                }

                String messageToSend = getString(R.string.listening_to, title);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                startActivity(sendIntent);
                return true;
            }

            // Shows the playlist's current track. If there is none, the toast tells apart a
            // missing playlist and a playlist with no current index (-1).
            case R.id.goto_current_track:
            {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                }

                // We didn't go to the current track
                Toast.makeText(this,
                        (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences:
            {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);

                return true;
            }

            case R.id.rewind:
            {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item, which may not be the shown track. The visible bar is zeroed only
                // when the service is on the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                return true;
            }

            case R.id.stop:
            {
                // Stop is sent only when the service holds this playlist, so it never stops
                // another screen's playback.
                if (isPlaylistPlaying()) {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(service);
                }

                return true;
            }

            case R.id.download:
            {
                // When the cache service is not bound, a DOWNLOAD intent starts it with the uri
                // and autoplay set to false, so the menu item works before the binding completes.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(service);
                }

                return true;
            }

            case R.id.cancel_download:
            {
                // Cancel has no intent fallback, so it does nothing when the cache service is not
                // bound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case R.id.delete:
            {
                // Same pattern as download: a direct call when the service is bound, and a DELETE
                // intent carrying the uri otherwise.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(service);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Called when the activity is being destroyed */
    @Override
    public void onDestroy()
    {
        // Stops the pause blink before the activity goes away. stopBlink does this only when the
        // time text view was found.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Remote files that are
     * not downloaded get download, cancel, stream, pause and stop entries; every other item gets
     * play, pause and stop. Rewind and delete are added last for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, v, contextMenuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only the header title is set when the cache service is unbound or there is no playlist.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
            // Both download entries need downloads enabled and a file that is not already queued,
            // downloading, downloaded or playing.
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Only offer streaming if the file isn't already being streamed, downloaded or played
            CacheState state = cacheService.getState(getCurrentUri());
            // Streaming is offered only when the file is in none of the listed states. NONE,
            // QUEUED, STOPPED, CANCELLED and ERROR all allow it.
            boolean canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);

            if (canStream) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // Not applicable for download so just offer to play the file
            if (audioService == null) {
                // With no service bound, isCurrentTrackPlaying is false and the condition
                // short-circuits, so Play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind needs a seek bar that is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Reached only with a bound cache service, because of the early return above.
        if (cacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only when its id is not in the menu yet, so calling it twice for the same id
     * yields a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        MenuItem item = menu.findItem(itemId);

        if (item == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    /**
     * Handles the long-press entries. Cases that end with break (stream, play, and
     * download-and-play when the item exists) fall out of the switch and record a Play analytics
     * event. Cases that return true skip that event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching one created
                        // earlier for the same intent. Otherwise Android would hand back the
                        // existing PendingIntent instead of a new one.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast36893.createPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);

                        if (cacheService != null) {
                            // The PendingIntent goes either straight to the bound service or, when
                            // the service is not bound, into the AUTOPLAY_INTENT extra of a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(service);
                        }
                        break;
                    }
                }
                return true;
            }

            case MENU_DOWNLOAD:
            {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            }

            case MENU_CANCEL_DOWNLOAD:
            {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case MENU_STREAM:
            {
                startPlayback(PlayerType.STREAM);
                break;
            }

            case MENU_PLAY:
            {
                startPlayback(playSource);
                break;
            }

            case MENU_PAUSE:
            {
                // Pause is applied only when the service is on the shown track. pausePlayback
                // repeats the check with the same playlist and index.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }

            case MENU_STOP:
            {
                if (isPlaylistPlaying()) {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(service);
                }
                return true;
            }

            case MENU_REWIND:
            {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }

            case MENU_DELETE:
            {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(service);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break: stream, play, and download-and-play with an item.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36893");
        return true;
    }

    /** Called when the activity is paused. */
    @Override
    public void onPause() {
        super.onPause();
    }

    /** Called when the activity is resumed or started. */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles a new launch while the activity already exists. The manager's current playlist, when
     * present, replaces the one held here. A TRACK_INDEX extra of -1, or a missing one, leaves the
     * shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent); // Set the activity's intent

            // Any playlist passed will override the saved one
            Playlist savedPlaylist = Podcast36893_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                playlist = savedPlaylist;
            }

            // This local trackIndex shadows the field; the field changes only if showTrack accepts
            // the index.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Reconciles the activity's playlist with the service's once binding completes. The same
     * playlist is adopted from the service; a different one replaces the service's only when that
     * one is idle. When the activity has no playlist, it takes the service's playlist if that
     * belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder gives back a null service, the method returns with audioServiceBound
            // still false and audioBindRequested still true, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
            } else {
                return;
            }

            setupSeekBar(); // Update the seek bar and current time

            if (playlist != null) {
                // Recreate the current playlist in the service if the playing playlist is different
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty or null service playlist is always replaced. A non-empty one that is
                // Preparing, Playing or Paused is kept, so another screen's playback is not
                // interrupted.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Does our playlist match the one in the audio service?
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Taking the service's own instance means that current index and playback
                        // state later read from playlist reflect the service.
                        playlist = audioServicePlaylist;
                    } else {
                        // It's a different playlist
                        AudioService.PlaybackState state = audioServicePlaylist.playbackState;

                        if (state != AudioService.PlaybackState.Preparing &&
                                state != AudioService.PlaybackState.Playing &&
                                state != AudioService.PlaybackState.Paused)
                        {
                            // This playlist will replace the previous one
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // There is no active playlist so replace it
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // Resumes the pause blink after a reconnect when the shown track is the one the
                // service has paused. The isSameAs check guards against the same index pointing at
                // a different item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // No playlist yet, so use the service's playlist if it belongs to this activity
                String currentClassName = getClass().getName();

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {

                    // Ownership matches on the exact activity class name, or on an owner name that
                    // is a substring of this class's full name. The player type must also be 2.
                    if (currentClassName.equals(audioServicePlaylist.activityClassName) ||
                            currentClassName.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly. Only the bound state and the
        // reference are cleared; the bind request itself stays in place.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection, makes the shared cache file current and loads this podcast's cache file
     * unless it is already marked. It then shows the shown file's cache status, restores its saved
     * position unless the service is on this track, and refreshes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set before the null check, so onStop still unbinds even when no
            // service object came back.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Load the cache files
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast36893_cache.dat");

                boolean isPlaying = false;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);

                        // When the service is on this track, its live position is more current
                        // than the saved one, so the saved progress is not restored.
                        isPlaying = (audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex));

                        if (!isPlaying) {
                            // Restore the saved play position unless this track is playing now
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuVisibility();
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
     * Each tick flips the current-time text between visible and invisible. timeVisible changes
     * only when the view exists, so the phase cannot drift while the view is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The null check on blinkTimer is defensive; the field is assigned at construction.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time text visible, so a blink stopped in its invisible phase
     * does not leave the time hidden. Nothing happens when the time text view was never found.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per second while the service plays. It moves the bar and time text only when the
     * service is on the shown track, and stops rescheduling once playback pauses or stops, or the
     * seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // A paused service still gets a final update, but the chain reschedules only while
                // playing.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.currentTrackIndex == trackIndex);

                    if (isPlaying) {
                        int pos = audioService.getPosition();

                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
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
     * Restores the playlist and shown track, reads the preferred play mode, binds both services if
     * needed, registers the three receivers and then syncs the seek bar. The saved track index
     * takes precedence over the intent's TRACK_INDEX.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast36893_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // This local trackIndex shadows the field. showTrack sets the field only if the index
            // is valid for the playlist.
            int trackIndex = -1;

            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read the current preferences before possibly replacing the audio service's
        // playlist
        playSource = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stops a second bind while the first connection is still pending.
        // onStop clears it.
        if (!audioServiceBound && !audioBindRequested) {
            // The audio service is only bound with a START intent and not started, so binding
            // alone does not begin playback. PLAY intents later go through startAudioService.
            audioBindRequested = true;

            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT gives the binding a
        // higher priority. If it is already bound from before, only the cache files are loaded
        // again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Load the cache files
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast36893_cache.dat");
        }

        // Manage receivers for audio service or broadcasts
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the audio service, through the local broadcast manager set up in
            // onCreate.
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        // The download receiver covers per-file progress, cancellation and errors. The cache
        // receiver below covers cache-level events for the same files.
        if (fileDownloadReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();

            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // On the first start the service is not bound yet, so this returns at once and the
        // connection callback fills the seek bar later.
        setupSeekBar();
    }

    /**
     * Pauses only when the service is on the shown track. The file is marked PAUSED in the cache
     * before the PAUSE intent is sent, so its cache state reads PAUSED from that point.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentTrackIndex == trackIndex;

        if (isPlaying) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }
            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(service);
        }
    }

    /**
     * Saves -1 when no track is shown. onCreate restores the value and onStart then shows that
     * track again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current track index
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills every view for the item at the given index and makes it the shown track. An index the
     * playlist rejects returns before anything changes, so trackIndex never points at a missing
     * item.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String audioName = audioItem.title;
        String audioDescription = audioItem.description;
        String audioDate = "";

        // A parseable date becomes a relative span such as minutes or days ago, at minute
        // resolution. An unparseable date is shown as stored, and an empty one hides the date
        // view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date fileDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();

            if (fileDate != null) {
                long millis = fileDate.getTime();
                audioDate = DateUtils.getRelativeTimeSpanString(
                        millis, currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                audioDate = audioItem.date;
            }
        }

        TextView textView;

        // Display the title
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(audioName);
        }

        // Display the track number
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is 1-based, so index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y format.
            String trackFormat = getString(R.string.x_of_y, this.trackIndex + 1,
                    playlist.size());
            if (textView != null) {
                textView.setText(trackFormat);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Display the date
        textView = (TextView) findViewById(R.id.date_text);
        if (audioDate != null && audioDate.length() > 0) {
            if (textView != null) {
                textView.setText(audioDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Display the description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text instead of leaving the view empty.
            if (audioDescription == null) {
                audioDescription = getString(R.string.no_description);
            }

            textView.setText(audioDescription);
        }

        // Display the artist if there is one
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artist = audioItem.artist;

        // Precondition: items reaching here have a non-null artist. An empty artist hides the
        // heading, the divider line and the text together.
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(artist);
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

        // The progress bar from an earlier download is hidden unless this file is downloading now.
        // The next progress broadcast shows it again.
        refreshCacheStatus(audioItem.uri);

        // Make sure the download progress bar is invisible if we're not doing anything
        if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is in seconds, and the seek bar works in milliseconds. For example, 1800 s sets
        // the max to 1,800,000. A duration of 0 leaves both the max and the total text unchanged.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Restore the previous play position if we don't know where we stopped
        resetProgress();
        // The bar is zeroed first and then set to any saved position. syncWithService below may
        // replace it with the live position from the service.
        restoreProgress(audioItem.uri);

        updateGotoItemVisibility();
        updateMenuVisibility();
        syncWithService();

        getActivityTitleForAnalytics();

        // The analytics category includes the activity name resolved from episodeId, and the
        // episode title is the label.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track",
                audioName);
    }

    /**
     * Matches onPrepareOptionsMenu's rules, but edits the captured items directly and invalidates
     * the menu only when something changed. One difference: cancel here requires DOWNLOADING,
     * while onPrepareOptionsMenu also accepts QUEUED.
     */
    private void updateMenuVisibility() {
        // Without a cache service or playlist, every download-related item is hidden.
        if (cacheService == null || playlist == null) {
            boolean menuChanged = false;

            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fileUri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Download and cancel apply only to remote files without a cached copy. Delete depends
        // only on whether a cached copy exists.
        boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(fileUri));

        boolean visible;
        boolean menuChanged = false;

        if (downloadItem != null) {
            visible = downloadItem.isVisible();
            boolean canDownload = (isDownloadable && canDownload(fileUri));

            if (visible != canDownload) {
                downloadItem.setVisible(canDownload);
                menuChanged = true;
            }
        }

        if (cancelDownloadItem != null) {
            visible = cancelDownloadItem.isVisible();
            boolean matches = (isDownloadable && isDownloading(fileUri));

            if (visible != matches) {
                cancelDownloadItem.setVisible(matches);
                menuChanged = true;
            }
        }

        if (deleteItem != null) {
            visible = deleteItem.isVisible();
            boolean matches = (cacheService.isDownloaded(getCurrentUri()));

            if (visible != matches) {
                deleteItem.setVisible(matches);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reports NONE when the cache service is not bound, so callers treat an unknown file the same
     * as an uncached one.
     */
    private CacheState getCacheState(final String fileUri) {
        if (cacheService != null) {
            return cacheService.getState(fileUri);
        }

        return CacheState.NONE;
    }

    /**
     * Leaves the status untouched when the cache service is not bound, instead of clearing it.
     */
    private void refreshCacheStatus(final String fileUri) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(fileUri);
            setStatusText(state);
        }
    }

    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Don't show the state of stopped or ready files
            final boolean hideState = (cacheState == CacheState.STOPPED || cacheState == CacheState.READY);
            // STOPPED and READY clear the text; every other state shows the description that
            // CacheState supplies for it.
            statusText.setText(hideState ? "" : cacheState.getDescription(this));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Writes free text such as buffering, byte progress or an error message. It overwrites
     * whatever setStatusText showed last.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns milliseconds from the seek bar, or 0 when the bar cannot be found. startPlayback
     * sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Provides the layout that holds the episode views and the music_controls stub inflated in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Applies audio service broadcasts to this screen. State changes update the controls only for
     * the shown track; other tracks reset them. Position updates move the bar and save progress,
     * and a track change follows the service when it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // rejects any other string.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // The update applies only when the player type is 2, the playlist's current index
                // is the shown track, and the broadcast item is that same item. Anything else is
                // treated as a different player or track.
                if (playerType == 2 && playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {

                    // We are playing in the selected playlist and
                    // this is the current selected track
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));

                    // Once the shown track starts playing, the go-to-current item can be hidden,
                    // since the current track is already on screen.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // Another track or player: reset the controls
                    resetProgress();

                    // Clearing the progress, showing play and stopping the blink keep a track that
                    // is not playing from showing another track's position.
                    updateControls(false);
                    // Stop the blinking, if it's running
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updated
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files are ignored, so another playlist playing in the
                // background cannot move this bar.
                if (isCurrentFile(file)) {
                    // The position is in milliseconds and is also written to the cache, so the
                    // shown file resumes from it later.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        // Update the progress for this item
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track of this playlist, so the screen follows it. A
                // broadcast without an index gives -1, which showTrack rejects.
                int curTrack = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Show the track if it's not already showing
                if (curTrack != trackIndex && isPlaylistPlaying()) {
                    showTrack(curTrack);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service events for the shown file. Every branch except LOADED compares the
     * broadcast uri with getCurrentUri. It updates the status text and the download-related menu
     * items, and for a completed download it also saves the playback position.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    // Only the shared cache file and this podcast's cache file affect the menu.
                    // Loads of other cache files are ignored.
                    boolean ourFilename = (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast36893_cache.dat"));

                    if (ourFilename) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The file is downloading
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Broadcasts for other files do nothing, so a download in the background
                    // cannot change this screen.
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The file has downloaded or was already cached
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // A finished download and a file that was already cached are handled the same way:
                // the progress bar is hidden, the menu is refreshed and the file is marked
                // downloaded.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();

                        updateMenuVisibility();

                        // Mark the file as downloaded
                        setStatusText(CacheState.DOWNLOADED);

                        // Stores the live position with the DOWNLOADED state when the service is
                        // on this track. Otherwise only the state is updated.
                        savePlaybackPosition(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // The file was deleted
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The deletion message stays up until the delayed task 4500 ms later shows
                        // the real state again.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // After the delay, a playing or paused service decides the status;
                            // otherwise the cache state is shown. The menu is refreshed in every
                            // case, so the delete item disappears.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the current state again after a while
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                    updateMenuVisibility();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast36893_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows the CANCELLED status and refreshes the menu, so the
                // download option can come back.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        // The error text from the broadcast is shown when present, and the generic
                        // ERROR state otherwise.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status for a file was changed
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // This action carries the uri in the FILE extra rather than FROM_URI. The STATUS
                // extra must name a CacheState constant, because valueOf rejects any other string.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The current file status has changed
                        String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                        if (statusString != null) {
                            CacheState state = CacheState.valueOf(statusString);
                            setStatusText(state);

                            updateMenuVisibility();
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies byte-level download progress, cancellation and errors for the shown file to the
     * status text and the progress bar. Broadcasts for other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Show the download progress
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                        // With a known size, both byte counts are converted by
                        // TimeFormatter.toProgressUnits before going to the bar, so the bar's max
                        // and progress are in the same units. Without a size, only the downloaded
                        // byte count is shown and the bar is left as it is.
                        if (size > 0) {
                            String status = TimeFormatter.formatProgress(context, progress, size,
                                    context.getString(R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(status);

                            showDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(size));
                        } else {
                            String status = TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));

                            setStatusMessage(status);
                        }

                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation hides the bar right away instead of waiting for a final progress
                // update.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The current file was cancelled
                        setStatusText(CacheState.CANCELLED);
                        // Hide the progress bar
                        hideDownloadProgress();

                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download errors show the broadcast's message when present and the generic ERROR
                // state otherwise, then hide the bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        // Hide the progress bar
                        hideDownloadProgress();

                        updateMenuVisibility();
                    }
                }
            }
        }
    }

}
