/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. In onStart the activity binds to the audio service
 * and the audio cache service and registers three local broadcast receivers; onStop unbinds both
 * services and unregisters the receivers. The fields playlist and trackIndex choose the episode on
 * screen, and showTrack is the one place that moves the view to a new track. Playback commands go
 * to the audio service as intents, and download commands go to the cache service or to its
 * intents. The service connections and the broadcasts feed state back into the play/pause buttons,
 * the seek bar, the status text and the menus.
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

import java.util.Date;

public class Podcast34443_Episode extends MivorioActivity {

    // Set to true to show download item(s) in the menus
    private static boolean downloadsEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate looks up this activity's index by class name. showTrack uses it only
     * to build the analytics category.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 before any track is shown. showTrack
     * assigns it only when the playlist has an item at that index. It is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu always shows the share action with its icon; when false the
     * share item is removed from the menu.
     */
    private boolean shareEnabled2 = true;
    /**
     * Overwritten in onStart from the podcast preferences, so a changed preference applies on the
     * next start. It only matters for remote tracks that are not cached: STREAM plays them at
     * once, and any other mode downloads them into the cache.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Used only to post the delayed status refresh after a DELETED broadcast. It is created with
     * the activity and so runs its posts on the activity's thread.
     */
    private final Handler handler = new Handler();

    // The bound audio service
    private AudioService audioService;

    // The playlist that we're playing from, if playing, otherwise, the next playlist
    private Playlist playlist;

    /**
     * These two listener instances are reused, so updatePlayPauseButtons can swap the click
     * handler of the whole button area between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * The view fields are looked up lazily by the helpers that use them. onStop clears statusText
     * and seekBar so that the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;

    // Class for interacting with the main interface of the service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Brings the activity's playlist and the service's playlist into line. If the activity has
        // a playlist, it is given to the service when the service has none or is idle on another
        // one, and it is swapped for the service's copy when both are the same playlist. If the
        // activity has no playlist, it adopts the service's playlist only when that playlist has
        // player type 2 and belongs to this activity.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use
            // to interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A null service reference leaves audioConnected false. audioBindPending also stays
            // set, so onStart will not bind a second time.
            if (audioService == null) {
                return;
            }
            // Once this is true, startAudioService only refreshes the seek bar, because this
            // callback would not fire again for a binding that already exists.
            audioConnected = true;

            // This runs before the playlists are brought into line, so it judges "ours" against
            // the activity's playlist as it stands now.
            setupSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // service has no playlist, just set our playlist
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this activity sends in every PLAY intent and checks in
                    // STATE_CHANGED broadcasts, so the service and this screen agree on whose
                    // playlist is loaded.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // this is our playlist, grab the new service playlist
                    playlist = newPlaylist;
                } else {
                    // service has a different playlist, if it is not playing we
                    // load it with our playlist so that we can show the currently
                    // selected track
                    if (!(newPlaylist.playbackState == AudioService.PlaybackState.Preparing
                            || newPlaylist.playbackState == AudioService.PlaybackState.Playing
                            || newPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the menu so the go-to-current-track item reflects the playlist the
                // service now holds.
                supportInvalidateOptionsMenu();
                // if the service is paused on our current track, update the time display
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            } else {
                // we don't have a playlist, get the service playlist
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() > 0) {
                    // Adopts the service's playlist only when it uses player type 2 and was
                    // started for this activity. It matches when the playlist's activity class
                    // name equals this class name, or when this class name contains the playlist's
                    // owner name.
                    if (audioService.getPlayerType() == 2) {
                        // Did we launch this activity for this playlist?
                        String fullActivityName = getClass().getName();
                        if (fullActivityName.equals(newPlaylist.activityClassName) || fullActivityName.contains(newPlaylist.ownerName)) {
                            // this should be our playlist, but we have no idea about the track
                            playlist = newPlaylist;
                            // show current track
                            showTrack(playlist.getCurrentIndex());

                        }
                    }
                }
            }
        }

        // Only drops the service reference. The buttons and seek bar keep their last state until
        // the next broadcast or bind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            audioConnected = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the general cache file, then loads this podcast's cache file
        // if it is not yet marked as loaded. After that it refreshes the status, the saved
        // position and the menu items for the shown track. onStart repeats the two file calls when
        // the cache is already connected.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            if (cacheService != null) {
                // The current file is set before the load, so the load and any later saves work
                // against the file chosen here.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast34443_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Restore the saved position unless the service is on this track
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex) {
                            // While the service plays this track, its live position is applied by
                            // setupSeekBar and the progress updater, and a stored value would
                            // overwrite it.
                            restoreProgress(item.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which only now
                    // is available.
                    updateMenuItems();
                }
            }
        }

        // Clears the reference. Helpers then treat the cache state as NONE and updateMenuItems
        // hides the download items.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * Together these two flags guard bindService in onStart and startAudioService. onStop unbinds
     * when either is set and then clears both.
     */
    private boolean audioConnected;
    private boolean audioBindPending;

    // Track cache state
    private AudioCacheService cacheService;
    /**
     * Same pairing as the audio flags, for the cache service binding.
     */
    private boolean cacheConnected;
    private boolean cacheBindPending;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Progress and max are in milliseconds. For example, a playlist duration of 90 seconds gives
     * setMax(90000), and a service position of 45000 fills the bar halfway.
     */
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists; the helpers that toggle
     * them skip null items.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Color of the player controls and texts
    private int accentColor = -536870913;

    /**
     * Reports whatever the shared ParentChecker answers for this activity with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves toolbarColor and the background of both bars unchanged. The text
     * color is always applied, and applyToolbarColor treats -1 as "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerBar = (LinearLayout) findViewById(R.id.episode_header);
            if (headerBar != null) {
                headerBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34443_activity_title);
    }

    /**
     * Returns the cache's state for the file unless it is NONE or no cache service is bound; in
     * those cases it returns the default. For example, while a downloaded track plays it yields
     * DOWNLOADED, and a track the cache does not know yields the PLAYING default.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri,
                                                   CacheItem.CacheState defaultState) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getState(fileUri);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return defaultState;
    }

    /**
     * With -1 the color is read from the theme named by the toolbar_theme attribute. If that
     * attribute does not resolve (id 0), accentColor keeps its previous value, which at first is
     * the field's initial value. The chosen color then tints both control icons and five text
     * views.
     */
    private void applyToolbarColor(int textColor) {
        int themeResId;
        if (textColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeResId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        ImageView btnIcon = (ImageView) findViewById(R.id.play);
        if (btnIcon != null) {
            // SRC_IN paints the accent color over the icon's opaque pixels and keeps its shape.
            btnIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btnIcon = (ImageView) findViewById(R.id.pause);
        if (btnIcon != null) {
            btnIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starting the service before binding keeps it alive as a started service after this activity
     * unbinds in onStop.
     */
    private void startAudioService(Intent playIntent) {
        // Start service
        startService(playIntent);
        if (!audioConnected) {
            audioBindPending = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // Already bound, so onServiceConnected will not fire again and the seek bar must be
            // refreshed here.
            setupSeekBar();
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so the same action is never listed
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its description.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast that has already been matched to this track.
     * Unlike syncWithService, the Stopped case resets the seek bar to zero and does not restore
     * the saved position.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        // Update play/pause buttons
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            String fileUri = getCurrentFileUri();
            showStatus(resolveCacheState(fileUri, CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            String fileUri = getCurrentFileUri();
            showStatus(resolveCacheState(fileUri, CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            // show buffering while a not yet downloaded stream prepares
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a file, a cache service or a playlist. A service position of -1 means
     * unknown or another track, and then only the state is stored.
     */
    private void persistCacheState(String fileUri, CacheItem.CacheState newstate) {
        if (fileUri != null && cacheService != null && playlist != null) {
            int progress = -1;
            // A live position of 0 is not -1, so it is stored as progress 0 together with the new
            // state.
            if (isThisTrackPlaying()) {
                progress = audioService.getPosition();
            }
            if (progress != -1) {
                cacheService.setProgressAndState(fileUri, progress, newstate);
            } else {
                cacheService.setState(fileUri, newstate);
            }
        }
    }

    /**
     * Does nothing unless the playlist has a valid item at trackIndex. Local files and assets are
     * played at once. A remote track that is not a live stream needs the cache service: if it is
     * cached or the mode is STREAM it is played, otherwise it is downloaded. A remote live stream
     * matches neither branch, so nothing is started for it.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and is marked active before the PLAY intent, so
                // the track index in the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Just play it
                    Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds becomes the start point. It is also
                    // saved as the track's progress so the same point is restored later.
                    int progress = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, progress);
                    }
                    // The status is set at once, before the service reports back through a
                    // STATE_CHANGED broadcast.
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        // Is it already in the cache?
                        if (cacheService.isDownloaded(item.uri)) {
                            // Play it
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            // STREAMING is shown only when the service's current item is this
                            // track and the service reports streaming; otherwise PLAYING is shown.
                            showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(playIntent);
                        } else {
                            if (mode == PlayerType.STREAM) {
                                // Should be streamed
                                Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                                cacheService.setProgress(item.uri, progress);
                                // This is the reverse case: PLAYING is shown only when the service
                                // already plays this track from a local file; otherwise STREAMING
                                // is shown.
                                showStatus(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(playIntent);
                            } else {
                                // Should be downloaded and played
                                if (canDownload(item.uri)) {
                                    if (item.uri != null && item.uri.length() > 0) {
                                        // Make sure external storage is available for writing.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Start download into cache
                                            cacheService.setProgress(item.uri,
                                                    getSeekProgress());
                                            // Passes true here, where the menu's plain download
                                            // passes false. A false result only shows a toast, and
                                            // the cache state stays as it was.
                                            boolean began = cacheService.download(item.uri, true);
                                            if (!began) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // No cache service
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. The surrounding area gets the click listener that
     * matches the visible button, so tapping anywhere in it does the same thing.
     */
    private void updatePlayPauseButtons(boolean showPause) {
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
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. NONE, CANCELLED, ERROR and the other
     * states not listed here allow a download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(uri);
        return !(state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED ||
                state == CacheItem.CacheState.PLAYING);
    }

    /**
     * Refreshes every episode view for the given index and then lines the controls up with the
     * service. The date is shown relative to now, for example "3 days ago", and a date the parser
     * rejects is shown as given. The counter shows trackIndex+1, so index 0 of a 12-item playlist
     * reads "1 of 12". The seek bar max is the duration in seconds times 1000, so 1800 seconds
     * gives 1800000.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Show the track
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateStr = "";
                if (item.date != null && item.date.length() > 0) {
                    // When DateParser returns null, the raw date string is shown unchanged.
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String status = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(status);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string, while an empty
                    // description is shown as empty.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                String artist = item.artist;
                // The heading, the divider and the artist text are shown or hidden together.
                if (artist != null && artist.length() > 0) {
                    textView = (TextView) findViewById(R.id.artist_heading);
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    View line = findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    textView = (TextView) findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView = (TextView) findViewById(R.id.artist_heading);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    View line = findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    textView = (TextView) findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the cache status
                updateCacheStatus(item.uri);
                // The download progress bar stays visible only while this track is downloading.
                // Without a cache service the state is NONE, so the bar is hidden.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of zero or less leaves the previous max and total time in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The reset comes first, so a track without saved progress shows 0:00 rather than
                // the previous track's position.
                resetProgress();
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // This runs last, so the service's live state overrides the saved progress and the
                // cache status just shown.
                syncWithService();

                // Analytics
                getActivityTitleForAnalytics();
                // The analytics category names this podcast's activity for podcastId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) +
                        ")", "Show Track", title);
            }
        }
    }

    /**
     * True for any track, as long as the service holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Counts only DOWNLOADING, not QUEUED. updateMenuItems uses this test, while the menu
     * preparation and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the track on
     * screen.
     */
    private boolean isPlaylistOnTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Both QUEUED and DOWNLOADING can be cancelled, so either state lets the cancel action appear.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Despite the name, this checks only that the service holds the same playlist at the shown
     * track index, whatever its playback state. Callers test isPlaying or isPaused on their own.
     */
    private boolean isThisTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty names never match, so broadcasts without a file name and a screen without a
     * track are both ignored.
     */
    private boolean isCurrentItem(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String fileUri) {
        if (cacheService != null) {
            return cacheService.getState(fileUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache gets PAUSED right
     * away, and the pause itself is sent as an intent through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex) {
                // Save the paused state now because the service
                // may take quite some time to get the message.
                if (cacheService != null) {
                    cacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * The seek position in milliseconds, or 0 when no seek bar exists, so playback then starts at
     * the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows free text, such as a byte count or an error message, where showStatus would show a
     * state description.
     */
    private void showStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Receivers require a non-empty
     * name before comparing with it, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service the status line is left as it is.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            showStatus(cacheService.getState(uri));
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
     * Only a positive saved progress is applied. A progress of 0 leaves the seek bar where the
     * caller put it, usually just reset to 0:00.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            // Set current position
            int progress = cacheService.getProgress(uri);
            String currentTime;
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                currentTime = TimeFormatter.formatMillis(progress);
                setCurrentTime(currentTime);
            }
        }
    }

    /**
     * The item is visible when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current index is not the shown track. The menu is rebuilt only
     * when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentlyVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null &&
                    trackIndex != -1 && isPlayingThisPlaylist() &&
                    !isPlaylistOnTrack());
            if (currentlyVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String strTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(strTime);
        }
    }

    /**
     * Each item is changed only when its visibility differs, and the menu is rebuilt at most once
     * for all three. Rebuilding runs onPrepareOptionsMenu, which recomputes these items with its
     * own tests, including downloadsEnabled and QUEUED for cancel.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote() &&
                    !cacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(fileUri);
                if (currentlyVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(fileUri);
                if (currentlyVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean newVisible = cacheService.isDownloaded(getCurrentFileUri());
                if (currentlyVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String strTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(strTime);
        }
    }

    /**
     * Does nothing without a bound service. If the service is not on this track, the play button
     * is shown and the time display stops blinking. Otherwise it maps the service state to the
     * display as updatePlaybackState does, except that Stopped also restores the saved position.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean ourTrack = isThisTrackPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopTimeBlink();
                return;
            }

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startTimeBlink();
                String fileUri = getCurrentFileUri();
                showStatus(resolveCacheState(fileUri, CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                // resetProgress comes first, so a track without saved progress shows zero instead
                // of a stale position.
                restoreProgress(getCurrentFileUri());
                startTimeBlink();
                String fileUri = getCurrentFileUri();
                showStatus(resolveCacheState(fileUri, CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 even when its max was never set, and writes "0:00" into the current time
     * text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The bar is looked up again on every call rather than lazily. The function exits unless both
     * the bar and the service are present; in onStart the service is often not bound yet, and
     * onServiceConnected calls it again. While the service plays this track the bar mirrors its
     * position and duration. In any other case it shows the progress saved in the cache.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Is it our playlist and track that is currently playing?
            boolean ours = playlist != null && playlist.isSamePlaylist(
                    audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (audioService.isActive() && ours) {
                // Update progress and seekbar
                seekBar.setMax(audioService.getDuration());
                String currentTime;
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                String totalTime;
                int duration = audioService.getDuration();
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    // Show progress
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    // Not being played, restore last progress
                    int progress = cacheService.getProgress(item.uri);
                    String currentTime;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Each call replaces the previous listener. Only user drags are handled; position
            // changes made by code come back with fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        // Seek the service if it plays our track, and remember the position
                        if (audioService != null) {
                            boolean ours = playlist != null && playlist.isSamePlaylist(
                                    audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (ours) {
                                // The service is sought only when it is on this track, but the
                                // time and the saved progress are updated for the shown track in
                                // any case.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFileUri(),
                                        progress);
                            }
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Show the pause button only while our track is playing
            boolean playing = audioService.isPlaying() && ours;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Flipped by the blinker on each tick to choose the next visibility of the current time text.
     */
    private boolean timeVisible;
    private int toolbarColor;

    /**
     * Each tick hides or shows the current time text in turn. Ticks do nothing until that text
     * view has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    /**
     * Does not start the blinker until the time text view has been looked up, and makes the text
     * visible at once after starting.
     */
    private void startTimeBlink() {
        if (timeBlinker == null || currentTimeText == null) {
            return;
        }
        timeBlinker.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the update chain when the service is neither playing nor paused. The seek bar moves
     * only when the service is on this track. The next update is scheduled only while the service
     * plays, so a pause stops the chain after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean ours = playlist != null && playlist.isSamePlaylist(
                    audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (ours) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Try again later
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, and the
     * controls stub must be inflated before the buttons are looked up. After that come the
     * listeners and context menus, the podcast index, the track to show, ads, the volume stream
     * and the control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34443_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls keep the id given in their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button or on the button area opens onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev5592.app130677.Podcast34443");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when "Track" is missing, but onSaveInstanceState always writes it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // Show new track
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 means no track was requested; showTrack then finds no item and changes
                // nothing.
                int ti = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34443_PlaylistManager.getCurrentPlaylist();
                showTrack(ti);
            }
        }

        // Ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys control media volume instead of system ringtone
        // volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must do this programmatically since at the time of setting color
        // we don't know what the title color should be
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same content layout once the base class allows the
        // delayed ad load.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * setIntent makes the new extras visible to getIntent in a later onStart. The playlist is
     * replaced only when the manager has one, and a track is shown only when the intent names one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast34443_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int ti = intent.getIntExtra("TRACK_INDEX", -1);
            if (ti != -1) {
                showTrack(ti);
            }
        }
    }

    /**
     * Restores the playlist and shows the remembered track, or else the track the intent asks for.
     * It reads the play mode, binds the audio service, starts and binds the cache service,
     * registers the receivers and refreshes the seek bar. All of these are undone in onStop, so a
     * visible activity always holds these bindings.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restore playlist if necessary
        if (playlist == null) {
            playlist = Podcast34443_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A remembered trackIndex wins over the intent, so returning to the activity keeps the
            // episode the user last viewed.
            int indexToShow = -1;
            if (trackIndex != -1) {
                indexToShow = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    indexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (indexToShow != -1) {
                // Show new track
                showTrack(indexToShow);
            }
        }
        // Set play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            // Binds with the START action and player type 2 but does not call startService;
            // playback intents start the service later.
            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheStartIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds it;
            // BIND_IMPORTANT is added to its binding.
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            // The cache is already bound, so the file setup from onServiceConnected is repeated
            // here.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast34443_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            // Each filter lists the actions its receiver tests for in onReceive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, fileDownloaderFilter);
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

        // Usually exits early on the first start because the service binding is still pending;
        // onServiceConnected refreshes the bar once the service is bound.
        setupSeekBar();
    }

    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The cache is saved first, while cacheService is still set, because it is cleared a few lines
     * later. Then both services are unbound and the receivers unregistered, so no broadcast
     * reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind audio service
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindPending) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These view references are dropped, so the lazy lookups find them again after the next
        // start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blinker is stopped before the base class tears the activity down, so no tick runs
        // after destruction.
        stopTimeBlink();
        // Always call the superclass
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save values
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The four items captured here are the ones later toggled by updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled2) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The go-to item shows when the service holds this playlist and the playlist's current index
     * is set and differs from the shown track; for example, shown 2 and current 5 shows it.
     * Download is offered for remote tracks that are not yet cached and that canDownload allows.
     * Cancel needs QUEUED or DOWNLOADING, and delete needs the file in the cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable only if we are playing this playlist and not on current track
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean ours = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int serviceTrackIndex = playlist.getCurrentIndex();
                boolean newVisible = ours && serviceTrackIndex != -1 && serviceTrackIndex != trackIndex;
                gotoTrackItem.setVisible(newVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // With downloadsEnabled false, or without a cache service or playlist, all three download
        // items are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote() &&
                    !cacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each action is handled here and consumes the click. Delete and download fall back to intents
     * for the cache service when it is not bound; cancel has no fallback and does nothing then.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;
        if (id == R.id.delete) {
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFileUri());
            } else {
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        } else if (id == R.id.download) {
            if (cacheService != null) {
                // false here, while playback's own download passes true.
                cacheService.download(getCurrentFileUri(), false);
            } else {
                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (id == R.id.cancel_download) {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                // Jumps to the playlist's current index; -1 means no track is current, and a toast
                // says so.
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.rewind) {
            if (isPlayingThisPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        cacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isThisTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        } else if (id == R.id.share) {
            String item_title = "";
            String activityTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem shareItem = playlist.getItem(trackIndex);
                if (shareItem != null) {
                    item_title = shareItem.title;
                    String item_artist = shareItem.artist;
                    String item_album = shareItem.album;
                    String year = shareItem.date;

                    // Append other info, if any
                    boolean hasArtist = item_artist != null && item_artist.length() > 0;
                    boolean hasAlbum = item_album != null && item_album.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;

                    if (hasArtist || hasAlbum || hasYear) {
                        item_title += " (";
                        if (hasArtist) {
                            item_title += item_artist;
                            if (hasAlbum) {
                                item_title += ", " + item_album;
                            }
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                if (date != null) {
                                    item_title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            item_title += item_album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                if (date != null) {
                                    item_title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasYear) {
                            Date date = DateParser.parse(year);
                            if (date != null) {
                                item_title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        item_title += ")";
                    }

                    item_title += " " + shareItem.uri;
                }
                activityTitle = item_title;
            }

            // Opens a plain-text send, with the text wrapped in the listening_to string.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
            startActivity(intent);
            return true;
        } else if (id == R.id.stop) {
            // Sends STOP only when the service holds this playlist, on whatever track it is.
            if (isPlayingThisPlaylist()) {
                Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Starts the shown track in the preferred play mode, then logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);

            // Analytics event
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34443");
        }
    }

    /**
     * pausePlayback itself checks that the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Builds the long-press menu with ids 11 to 19. A remote track that is not cached can get
     * download, cancel, stream, pause and stop. A local or downloaded track can get play, pause
     * and stop. Rewind needs a seek position above zero, and delete needs a cached file. Without a
     * cache service or playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() &&
                !cacheService.isDownloaded(getCurrentFileUri())) {
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Can stream only if it hasn't finished downloading and is not downloading
            boolean canStream = false;
            String fileUri = getCurrentFileUri();
            CacheItem.CacheState state = null;
            if (cacheService != null) {
                state = cacheService.getState(fileUri);
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded, playing or paused; QUEUED still allows it.
                canStream = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isThisTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isThisTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // In library or downloaded
            if (audioService == null) {
                // No service yet
                if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                    // With no service bound, isThisTrackPlaying is false, so Play is always added
                    // here and isPlaying is never reached.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // We have a service
                if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isThisTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isThisTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (cacheService != null) {
            if (cacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases 11, 14 and 15 leave the switch with break and log a Play event afterwards; the other
     * cases return at once without analytics. Case 11 returns true without logging when there is
     * no playlist or no item at trackIndex.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // A fresh request code keeps this PendingIntent separate from earlier ones
                        // whose intents are otherwise equal.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast34443.createPlayPendingIntent(this,
                                playlist, trackIndex, playItem.title, requestCode);
                        if (cacheService != null) {
                            // The play PendingIntent goes to the cache service with the download,
                            // or in the AUTOPLAY_INTENT extra when the service is not bound.
                            cacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break; // Analytics
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // stop download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                break; // Analytics
            case 15:
                // Play mode
                startPlayback(playMode);
                break; // Analytics
            case 16: // pause
                if (isThisTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 18: // rewind
                if (isPlayingThisPlaylist()) {
                    // Same steps as the rewind option in the options menu.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem mi = playlist.getCurrentItem();
                        if (mi != null) {
                            cacheService.setProgress(mi.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Analytics event
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34443");
        return true;
    }

    /**
     * Follows the audio service's broadcasts: state changes for this track, positions, track
     * changes within this playlist, and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // Ignore content update if not our playlist and track
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    return;
                }
                // The STATE extra must be an exact PlaybackState constant name, since valueOf
                // throws for any other name and for null.
                updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    // Once playback begins, the go-to-track item may need to appear or disappear.
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {

                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // If this is for our track, record the position
                if (isCurrentItem(fileName)) {
                    // The position is in milliseconds and defaults to 0. It moves the bar and is
                    // stored as this track's progress in the cache.
                    int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We don't care about this
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int ti = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index changed.
                if (ti != trackIndex && isPlayingThisPlaylist()) {
                    // Show new track
                    showTrack(ti);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while the service is bound.
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, and only for the
     * track on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    long currentBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, a "x of y" text is shown and the bar is scaled by
                    // toProgressUnits; the bar hides once progress reaches the total. With an
                    // unknown total, only the byte count is shown.
                    if (totalBytes > 0) {
                        String status = TimeFormatter.formatProgress(context, currentBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(status);
                        int progress = TimeFormatter.toProgressUnits(currentBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatBytes(context, currentBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusText(status);
                    }
                    // The cancel and download items change with each progress step, and the menu
                    // is rebuilt only when one of them flips.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String status = context.getString(R.string.error_message, errorMessage);
                        showStatusText(status);
                    } else {
                        // Without an error message the generic ERROR description is shown.
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts. LOADED matches either of the two cache files used in
     * onStart; the other actions act only on the track on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast34443_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    // The status shows DOWNLOADED, and the state is also stored in the cache along
                    // with the live position when the service is on this track.
                    persistCacheState(fileUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4.5 seconds the deleted notice is replaced by the real status:
                        // playing or paused from the service, or else the cache state. Fields are
                        // read when the post runs, so after onStop left both services null only
                        // the menus are updated.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getState(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showStatus(cacheService.getState(getCurrentFileUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast toast = Toast.makeText(Podcast34443_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String status = context.getString(R.string.error_message, errorMessage);
                        showStatusText(status);
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // if we are waiting for this file
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFileUri())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (newStatus != null) {
                        // STATUS must be an exact CacheState constant name, since valueOf throws
                        // for any other; a missing status is ignored.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(newStatus);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
