/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart the activity binds to AudioService,
 * which does the playback, and to AudioCacheService, which handles downloads, cache states and
 * saved positions, and it registers local broadcast receivers for those services and the file
 * downloader; onStop undoes all of this. trackIndex selects the displayed episode, and loadTrack
 * fills the header views and then aligns the seek bar, status text and menu items with what the
 * services report. Before the service's position or state is used, most paths check that the
 * service holds the same playlist and is on the same track index.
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

public class Podcast30563_Episode extends MivorioActivity {
    /**
     * Activity index from AppUtils.getActivityIndex, or -1 until onCreate resolves it; loadTrack
     * only uses it to build the analytics category name.
     */
    int podcastId = -1;

    /**
     * Static, so the value is shared by every instance of this activity. When false,
     * onPrepareOptionsMenu hides download, cancel and delete, and the context menu offers no
     * download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar with
     * an icon or removed from the menu.
     */
    private boolean showShare = true;

    /**
     * Single static helper used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Playlist shown by this screen, taken from Podcast30563_PlaylistManager or adopted from the
     * audio service when it connects. While it is null most actions do nothing and getCurrentFile
     * returns an empty string.
     */
    private Playlist playlist;
    /**
     * The three receivers are created and registered in onStart, and unregistered and nulled in
     * onStop; the null checks in onStart stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in audioConnection and cleared on disconnect or in onStop, so each use
     * first checks for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * A bound flag is set once the connection arrives, and a binding flag is set before
     * bindService is called. onStart binds only when both are false, so a second start before the
     * connection arrives does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Index of the displayed episode in playlist, or -1 when none is loaded. onSaveInstanceState
     * saves it under "Track".
     */
    private int trackIndex = -1;
    /**
     * View fields are looked up lazily on first use. onStop nulls statusView and seekBar so that
     * the next lookup finds the current views.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Visibility phase toggled by the blinker on each tick while playback is paused.
     */
    private boolean blinkOn;
    /**
     * Play mode used by the play button and by the play context item. onStart overwrites it from
     * PodcastPreferences; STREAM is only the value before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is inflated, which is why every
     * updater checks them before use.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Last swatch colour received that was not -1; it is applied as the background of the controls
     * and the header.
     */
    private int toolbarColor;
    /**
     * Handler created with the activity and used to restore the status text after a delete notice.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the controls and the time, status, track and date texts until applyToolbarColor
     * replaces it with a theme or swatch colour.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Single listener instances, so that setPlayPauseVisibility can swap them on the buttons
     * container without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    ////////Create/Destroy/Resume/Pause events
    @Override
    public void onDestroy() {
        // Stops the blinker before teardown so its callback no longer changes currentTimeView.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The inflated layout holds the music_controls ViewStub that onCreate fills with the
        // episode controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields so that updateMenuItems and updateGotoItem can change their
        // visibility later without waiting for onPrepareOptionsMenu.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item is always shown as a toolbar action with a share
        // icon; otherwise it is removed from the menu.
        if (showShare) {
            item = menu.findItem(R.id.share);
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
        // Hands over to the base class overload that takes the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String currentFile;
        AudioItem item;
        boolean canDownload;
        // The go-to item is visible only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the displayed one. Example: a current index
        // of 3 with trackIndex 5 shows it, while trackIndex 3 hides it.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean serviceOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(serviceOnPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // With downloads disabled, no bound cache service or no playlist, all three
        // download-related items are hidden.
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
        } else {
            currentFile = getCurrentFile();
            item = playlist.getItem(this.trackIndex);
            // Downloading is possible only for a remote item that is not already in the cache;
            // local files, assets and a missing item all give false.
            if (item == null || !item.isRemote() || cacheService.isDownloaded(currentFile)) {
                canDownload = false;
            } else {
                canDownload = true;
            }
            if (downloadItem != null) {
                // The download item also needs canDownload to accept the cache state, so it stays
                // hidden for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
                downloadItem.setVisible(canDownload && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Cancel appears while the file is QUEUED or DOWNLOADING; updateMenuItems checks
                // only DOWNLOADING when it toggles the same item.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                // Delete depends only on whether the current file is downloaded, whether or not
                // the item is remote.
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int taskIndex;
        Intent intent;
        String message;
        switch (item.getItemId()) {
            // Loads the track the playlist marks as current. A toast explains the case where there
            // is no current index or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    taskIndex = playlist.getCurrentIndex();
                    if (taskIndex != -1) {
                        loadTrack(taskIndex);
                        return true;
                    }
                    message = getString(R.string.no_current_track);
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                // intent with the URI and autoplay false is sent through startService, so the
                // action still works before the bind has completed.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; without it the item only consumes the click.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // STOP is sent only when the service is playing this playlist, so audio started from
            // another playlist is left alone.
            case R.id.stop:
                if (isServiceOnPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewinding seeks the service to 0 and zeroes the stored progress of the
                // playlist's current item, which may differ from the displayed track. The seek bar
                // and time are reset only when the service is on the displayed track.
                if (isServiceOnPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                // The share text is the item title, then a parenthesised list of artist, album and
                // formatted release date joined by ", ", then a space and the item URI. Example:
                // title "Ep 4", artist "Ann", album "Talk" and a date that does not parse give "Ep
                // 4 (Ann, Talk)" followed by the URI.
                String shareMessage = getTitle().toString();
                String shareText;
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        shareText = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String releaseDate = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = releaseDate != null && releaseDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText = shareText + " (";
                            if (hasArtist) {
                                shareText = shareText + artist;
                                if (hasAlbum) {
                                    shareText = shareText + ", " + album;
                                }
                                if (hasDate) {
                                    // The date is added only when DateParser returns a value,
                                    // formatted as an abbreviated date without a time.
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText = shareText + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText = shareText + ")";
                        }
                        shareText = (shareText + " ") + shareItem.uri;
                    } else {
                        // If trackIndex does not map to an item, the shared text is empty.
                        shareText = "";
                    }
                } else {
                    // Without a playlist the activity title is shared instead.
                    shareText = shareMessage;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string resource and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu opens from the play, pause and buttons views registered in onCreate.
        // Every entry goes through addMenuItem, which skips an id that is already present.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or a playlist, the menu has only its header.
        if (this.cacheService == null || this.playlist == null) {
            // do nothing
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);

        // This branch covers local or non-remote items and files already downloaded, which are
        // played directly. Play is offered unless this track is playing, pause only while it
        // plays, and stop while it plays or is paused.
        if (item == null || !item.isRemote() || this.cacheService.isDownloaded(getCurrentFile())) {
            if (this.audioService == null) {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (this.audioService.isPlaying() ||
                        this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // A remote file that is not yet downloaded can be downloaded with or without autoplay
            // when downloads are enabled and the cache state allows it.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the file is queued or downloading.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String currentFile = getCurrentFile();
            boolean canStream = true;

            // Streaming is not offered while the cache state is STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED.
            if (this.cacheService != null) {
                CacheItem.CacheState state = this.cacheService.getState(currentFile);

                if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED) {
                    canStream = false;
                }
            }

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered whenever the seek bar is past zero, whatever the playback state.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever the current file is in the cache.
        if (this.cacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    // Handle item selection.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int requestCode;

        switch (menuItem.getItemId()) {
            // Play uses the preferred play mode from preferences, while the stream item below
            // always forces STREAM.
            case 15: // play
                playTrack(this.playerType);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30563");
                return true;

            case 16: // pause

                // Pausing is only passed on when the service is on the displayed track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop

                if (isServiceOnPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Streams from the network even when the preferred mode would download first.
            case 14: // stream

                playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30563");
                return true;
            case 19: // delete

                // As in the options menu, the call goes to the bound cache service when there is
                // one, and otherwise to a DELETE intent.
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case 13: // cancel download

                if (this.cacheService != null) {

                    this.cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 12: // download

                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 18: // rewind

                // Same rewind steps as the options menu: seek to 0, zero the stored progress of
                // the playlist's current item, and reset the bar only when it shows the playing
                // track.
                if (isServiceOnPlaylist()) {

                    this.audioService.seekTo(0);

                    if (this.cacheService != null && this.playlist != null) {

                        AudioItem item = this.playlist.getCurrentItem();

                        if (item != null) {
                            this.cacheService.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11: // download and play

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching one created for an earlier request. The cache service
                        // fires it when the download finishes, to start playback of this track.
                        requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast30563.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                        if (cacheService != null) {
                            // Bound service: start the download directly with autoplay set.
                            // Otherwise the same request goes through the DOWNLOAD intent with the
                            // AUTOPLAY and AUTOPLAY_INTENT extras.
                            cacheService.startDownload(getCurrentFile(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30563");
                    }
                }

                return true;
            default:
                break;
        }
        // Ids that are not handled above go to the base class.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keeps the new intent for later getIntent calls, adopts the manager's current playlist if
        // there is one, and loads TRACK_INDEX. An index of -1 leaves the shown episode unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist extractedList = Podcast30563_PlaylistManager.getCurrentPlaylist();
            if (extractedList != null) {
                this.playlist = extractedList;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                loadTrack(index);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must be set here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30563_activity_title);
        // Inflates the episode controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View view = controlsViewStub.inflate();

            if (view == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated because they live in the inflated
        // controls. Registering them lets a long press open the context menu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // The activity index is resolved once and then kept in podcastId.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast30563");
        }

        // Restores the saved track index. onStart then fetches the playlist and reloads
        // trackIndex, which completes the restore.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30563_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Loads the banner, makes the volume keys control the music stream, and applies the tint;
        // -1 asks applyToolbarColor to take the colour from the theme.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch colour, so the backgrounds keep their colour and only the text tint
        // is applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner when the base class signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, because cacheService is nulled a few steps later.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds when bound or still binding and clears both flags and the reference, so the next
        // onStart binds again.
        if (this.audioBound || this.audioBinding) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }

        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }

        // Receivers are removed while the activity is stopped, so broadcasts no longer update its
        // views.
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The cached view references are dropped; the lazy getters and setupSeekBar look them up
        // again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as "Track" in onCreate.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Takes the shared playlist if none is held yet, then reloads the saved track, or the
        // intent's TRACK_INDEX when no track has been loaded.
        if (playlist == null) {
            playlist = Podcast30563_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // The play mode preference is read again on every start, so changes made in
        // PodcastPreferences take effect when the user returns.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioBound && !this.audioBinding) {
            // The flag is set before bindService so a repeated onStart does not bind again. The
            // START intent carries player type 2.
            this.audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            // The cache service is both started and bound with BIND_IMPORTANT. If it is still
            // bound, its cache files are selected again here because onServiceConnected will not
            // run again.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.loadCacheFileIfNotMarked("Podcast30563_cache.dat");
        }

        if (this.audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter playbackActions = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            playbackActions.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackActions.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            playbackActions.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            playbackActions.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            playbackActions.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, playbackActions);
            }
        }

        if (this.downloadReceiver == null) {
            // Byte-level download progress, completion, cancel and error broadcasts from the file
            // downloader.
            IntentFilter downloadActions = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloadActions.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloadActions.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloadActions.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloadActions.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                broadcastManager.registerReceiver(this.downloadReceiver,
                        downloadActions);
            }
        }

        if (this.cacheReceiver == null) {
            // Cache service broadcasts covering download life cycle, status changes, cache file
            // loads and deletions.
            IntentFilter cacheActions = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheActions.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheActions.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                broadcastManager.registerReceiver(this.cacheReceiver, cacheActions);
            }
        }

        // Runs again on each start because onStop dropped the seek bar reference.
        setupSeekBar();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Skips ids already in the menu, so an entry such as play, pause or stop appears once even if
     * several branches try to add it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int string) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, string);
        }
    }

    /**
     * Returns the cache state of the file, or the fallback when no cache service is bound or the
     * state is NONE. Example: a DOWNLOADED file that starts playing shows DOWNLOADED, while a file
     * with state NONE shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (this.cacheService != null) {
            state = this.cacheService.getState(file);
        }

        if (state != CacheItem.CacheState.NONE) {
            return state;
        }

        return fallback;
    }

    /**
     * Called only for broadcasts about this playlist's current track. The pause button shows only
     * in the Playing state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            // Playing restarts the seek bar sync, which also starts the once-a-second position
            // polling.
            setupSeekBar();
            stopBlinking();
            setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            // Paused makes the current time blink until another state stops it.
            startBlinking();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped resets the bar to zero and shows the cache state, or clears the text via
            // STOPPED.
            resetProgress();
            stopBlinking();
            setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            // While Preparing, "buffering" is shown only for a remote item that is not in the
            // cache, because cached and local items play without buffering.
            if (this.playlist != null) {
                AudioItem item = playlist.getItem(this.trackIndex);

                if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void pausePlayback() {
        // Acts only when the service holds this playlist and is on the displayed track. The cache
        // state is set to PAUSED before the PAUSE intent is sent.
        if (isServiceOnPlaylist() && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = this.playlist.getItem(index);

            // An index outside the playlist returns no item and leaves the screen unchanged.
            // trackIndex is set first because every helper called below reads it.
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String rawReleaseDate = item.date;
                String artist = item.artist;
                String releaseDate = null;

                if (rawReleaseDate != null && rawReleaseDate.length() > 0) {
                    Date date = DateParser.parse(rawReleaseDate);
                    Date now = new Date();

                    if (date != null) {
                        // A parsed date is shown as an abbreviated time span relative to now, at
                        // minute resolution; a date that does not parse is shown as the raw
                        // string.
                        releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        releaseDate = rawReleaseDate;
                    }
                }

                TextView mTitleText = (TextView) findViewById(R.id.title_text);

                if (mTitleText != null) {
                    mTitleText.setText(title);
                }

                TextView mTrackText = (TextView) findViewById(R.id.track_text);
                String trackString;

                if (this.trackIndex == -1 || this.playlist == null) {
                    if (mTrackText != null) {
                        mTrackText.setVisibility(View.GONE);
                    }
                } else {
                    // Position is 1-based: index 0 in a playlist of 12 gives the arguments 1 and
                    // 12.
                    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (mTrackText != null) {
                        mTrackText.setText(trackString);
                        mTrackText.setVisibility(View.VISIBLE);
                    }
                }

                TextView mDateText = (TextView) findViewById(R.id.date_text);
                if (releaseDate != null && releaseDate.length() > 0) {
                    if (mDateText != null) {
                        mDateText.setText(releaseDate);
                        mDateText.setVisibility(View.VISIBLE);
                    }
                } else if (mDateText != null) {
                    mDateText.setVisibility(View.GONE);
                }

                TextView mDescriptionText = (TextView) findViewById(R.id.description_text);

                if (mDescriptionText != null) {
                    // Only a null description falls back to the placeholder string; an empty one
                    // is shown empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    mDescriptionText.setText(description);
                }

                TextView mArtistHeading = (TextView) findViewById(R.id.artist_heading);
                View mArtistLine = findViewById(R.id.artist_line);
                TextView mArtistText = (TextView) findViewById(R.id.artist_text);

                // The heading, divider and value for the artist are shown together only when the
                // artist is not empty.
                if (artist != null && artist.length() > 0) {
                    if (mArtistHeading != null) {
                        mArtistHeading.setVisibility(View.VISIBLE);
                    }

                    if (mArtistLine != null) {
                        mArtistLine.setVisibility(View.VISIBLE);
                    }

                    if (mArtistText != null) {
                        mArtistText.setText(artist);
                        mArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mArtistHeading != null) {
                        mArtistHeading.setVisibility(View.GONE);
                    }

                    if (mArtistLine != null) {
                        mArtistLine.setVisibility(View.GONE);
                    }

                    if (mArtistText != null) {
                        mArtistText.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status, and hides the download bar unless this file is
                // downloading now.
                updateStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the seek bar runs in milliseconds, so 1800 seconds
                // sets a maximum of 1,800,000. A duration of 0 or less leaves the total time and
                // maximum as they were.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The bar is zeroed first, then any stored position for this file is put back.
                resetProgress();
                restoreProgress(item.uri);

                // Refreshes the menu first, then aligns the controls with the live service state.
                updateGotoItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name resolved from podcastId, and
                // the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private boolean isServiceOnPlaylist() {
        // True when the bound service holds the same playlist, whatever track it is on.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void setupSeekBar() {
        // Looks up the seek bar again on every call. The rest of the method needs a bound audio
        // service and does nothing without one.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null && this.audioService != null) {
            // The live position is used only when the service holds this playlist and is on the
            // displayed track.
            boolean isValid = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (isValid && this.audioService.currentTrackIndex != this.trackIndex) {
                isValid = false;
            }

            // Values from the service are in milliseconds; the duration from getDuration is
            // formatted with formatMillis even though the local name says seconds.
            if (this.audioService.isPrepared() && isValid) {
                this.seekBar.setMax(this.audioService.getDuration());
                int currentMillis = this.audioService.getPosition();

                if (currentMillis > 0) {
                    this.seekBar.setProgress(currentMillis);
                    setCurrentTime(TimeFormatter.formatMillis(currentMillis));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int maxSeconds = this.audioService.getDuration();

                if (maxSeconds > 0) {
                    setTotalTime(TimeFormatter.formatMillis(maxSeconds));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second progressUpdater chain while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;

                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                // When the service is not on this track, the bar shows the position stored in the
                // cache service for the displayed item, or 0.
                if (this.cacheService != null && item != null) {
                    int offset = this.cacheService.getProgress(item.uri);

                    if (offset > 0) {
                        this.seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.formatMillis(offset));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. A user drag seeks the service only when it
            // is on this track, but the time text and stored progress are always updated, so a
            // later playTrack starts from the dragged position.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isValid = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isValid && audioService.currentTrackIndex != trackIndex) {
                            isValid = false;
                        }

                        if (isValid) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The pause button shows only when the service is playing the displayed track.
            this.setPlayPauseVisibility(this.audioService.isPlaying() && isValid);
        }
    }

    private void syncWithService() {
        // A bound service on another track leaves this screen with the play button and a steady
        // time.
        if (this.audioService != null && !isPlayingThisTrack()) {
            setPlayPauseVisibility(false);
            stopBlinking();
        } else if (this.audioService != null) {
            // Same state handling as onPlaybackStateChanged, but the state is read from the
            // service, and Stopped also restores the stored position.
            setPlayPauseVisibility(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlinking();
                setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);

                    if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Only a stored position above zero is applied; 0 leaves the bar where it is.
     */
    private void restoreProgress(String file) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(file);

            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    private void setStatus(CacheItem.CacheState state) {
        // STOPPED and READY clear the status text; any other state shows its own description.
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusView.setText(state.getDescription(this));
            } else {
                statusView.setText("");
            }
        }
    }

    private void setStatusText(String statusText) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows it, including NONE, CANCELLED and ERROR.
     */
    private boolean canDownload(String file) {
        if (this.cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getState(file);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private void updateDownloadProgress(int mbDownloaded, int mbTotal) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            // Both values are in the units from TimeFormatter.toProgressUnits. The bar is hidden
            // once the downloaded amount reaches the total.
            this.downloadProgress.setMax(mbTotal);
            this.downloadProgress.setProgress(mbDownloaded);
            this.downloadProgress.setVisibility(mbDownloaded < mbTotal ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            // Zeroes the bar and time text without changing the position stored in the cache
            // service.
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void playTrack(PlayerType playerType) {
        // Needs a playlist and a valid index. When bound, the service then receives this playlist
        // with player type 2 and is set active before the item is checked.
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }

        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }

        AudioItem item = this.playlist.getItem(this.trackIndex);

        if (item == null) {
            return;
        }

        // Local files and assets are played directly, starting from the seek bar position, which
        // is also stored as the item's progress.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();

            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
            if (this.cacheService != null) {
                this.cacheService.setProgress(item.uri, seekPosition);
            }
            setStatus(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        if (!item.isLiveStream() && item.isRemote()) {
            // Remote items other than live streams need the cache service, because it decides
            // between cached playback, streaming and download.
            if (this.cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // A cached file is played from the cache. The status shows STREAMING only if the
            // service is already streaming this same file.
            if (this.cacheService.isDownloaded(item.uri)) {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();

                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                this.cacheService.setProgress(item.uri, seekPosition);

                CacheItem.CacheState displayState = CacheItem.CacheState.PLAYING;
                if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                    displayState = CacheItem.CacheState.STREAMING;
                }

                setStatus(displayState);
                startAndBind(intent);
                return;
            }

            // Stream mode plays from the network. The status stays PLAYING if the service is
            // already playing this file from a local copy.
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();

                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                this.cacheService.setProgress(item.uri, seekPosition);

                CacheItem.CacheState displayState;
                if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                    displayState = CacheItem.CacheState.PLAYING;
                } else {
                    displayState = CacheItem.CacheState.STREAMING;
                }

                setStatus(displayState);
                startAndBind(intent);
                return;
            }

            // In any other mode the file is downloaded with autoplay, if the cache state allows
            // it, the URI is not empty and external storage is available; a toast reports a
            // refused download or missing storage.
            if (canDownload(item.uri)) {
                String downloadUrl = item.uri;
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        int seekPosition = getSeekPosition();
                        this.cacheService.setProgress(item.uri, seekPosition);
                        if (!this.cacheService.download(downloadUrl, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startAndBind(Intent intent) {
        // Starting the service as well as binding keeps playback running after onStop unbinds.
        // When already bound, only the seek bar is refreshed.
        startService(intent);

        if (!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void setPlayPauseVisibility(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            // The buttons container swaps listeners so that a tap on it pauses while playing and
            // plays otherwise.
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingThisTrack() {
        // True only when the service holds this playlist and its track index equals trackIndex.
        return this.audioService != null && this.playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex;
    }

    private void updateStatus(String file) {
        // Without a cache service the status text is left unchanged.
        if (this.cacheService != null) {
            setStatus(this.cacheService.getState(file));
        }
    }

    private int getSeekPosition() {
        // Position in milliseconds from the seek bar, or 0 when there is no bar; playTrack sends
        // it as SEEK_TO.
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private CacheItem.CacheState getCacheState(String file) {
        // NONE stands for an unknown state when no cache service is bound.
        if (cacheService != null) {
            return this.cacheService.getState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    private void stopBlinking() {
        // Makes the time visible again, because the blinker may have stopped it while it was
        // hidden; nothing happens before currentTimeView has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // The blinker's runnable only acts once currentTimeView has been looked up by
        // setCurrentTime.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void saveCacheProgress(String file, CacheItem.CacheState state) {

        // Writes the new cache state for the file, and stores the service position with it only
        // when the service is on the displayed track.
        if (file != null && this.cacheService != null && this.playlist != null) {
            int progress = -1;

            if (isPlayingThisTrack()) {
                progress = this.audioService.getPosition();
            }

            // Unless the bound audio service is on this track, the position stays -1 and only the state is written,
            // so a stored position is not overwritten.
            if (progress != -1) {
                this.cacheService.setProgressAndState(file, progress, state);
            } else {
                this.cacheService.setState(file, state);
            }
        }
    }

    private String getCurrentFile() {
        // Returns the URI of the displayed item, or an empty string. Receivers check that a URI is
        // not empty before comparing, so an empty URI never counts as the current file.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private boolean isCurrentFile(String file) {
        // Rejects null and empty names so that "no current file" never matches.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getState(file);
        // True for QUEUED or DOWNLOADING; false without a cache service.
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getState(file);
        // Unlike isQueuedOrDownloading, a QUEUED file gives false here.
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    private void updateMenuItems() {
        // Each item is changed only when its visibility actually differs, and the menu is
        // invalidated once at the end if anything changed, so onPrepareOptionsMenu runs again.
        boolean updateItems = false;
        AudioItem item;
        String file;
        boolean canDownload;

        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateItems = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateItems = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateItems = true;
            }
        } else {
            file = getCurrentFile();
            item = playlist.getItem(this.trackIndex);
            // Same rule as onPrepareOptionsMenu: only a remote item that is not in the cache can
            // be downloaded.
            canDownload = item != null && item.isRemote() && !this.cacheService.isDownloaded(file);

            if (downloadItem != null) {
                boolean newVisibility = canDownload && canDownload(file);
                boolean oldVisibility = downloadItem.isVisible();
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    updateItems = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean newVisibility = canDownload && isDownloading(file);
                boolean oldVisibility = cancelDownloadItem.isVisible();
                if (oldVisibility != newVisibility) {
                    this.cancelDownloadItem.setVisible(newVisibility);
                    updateItems = true;
                }
            }

            if (deleteItem != null) {
                boolean newVisibility = this.cacheService.isDownloaded(getCurrentFile());
                boolean oldVisibility = deleteItem.isVisible();
                if (oldVisibility != newVisibility) {
                    this.deleteItem.setVisible(newVisibility);
                    updateItems = true;
                }
            }
        }

        if (updateItems) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void applyToolbarColor(int toolbarTextColor) {

        // -1 means: derive the color from the toolbar theme, if one is set
        if (toolbarTextColor == -1) {
            // When the toolbar theme attribute is missing, resolveResourceId gives 0 and tintColor
            // keeps its previous value.
            int theme;
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int swatch = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
                toolbarTextColor = swatch;
                tintColor = toolbarTextColor;
            }
        } else {
            tintColor = toolbarTextColor;
        }

        // The same tint is applied to the play and pause icons and to the time, status, track and
        // date texts.
        ImageView mPlay = (ImageView) findViewById(R.id.play);

        if (mPlay != null) {
            mPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView mPause = (ImageView) findViewById(R.id.pause);

        if (mPause != null) {
            mPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView mCurrentTime = (TextView) findViewById(R.id.time_current);

        if (mCurrentTime != null) {
            mCurrentTime.setTextColor(tintColor);
        }

        TextView mStatus = (TextView) findViewById(R.id.status_text);

        if (mStatus != null) {
            mStatus.setTextColor(tintColor);
        }

        TextView mTotalTime = (TextView) findViewById(R.id.time_total);

        if (mTotalTime != null) {
            mTotalTime.setTextColor(tintColor);
        }

        TextView mTrackText = (TextView) findViewById(R.id.track_text);

        if (mTrackText != null) {
            mTrackText.setTextColor(tintColor);
        }

        TextView mDateText = (TextView) findViewById(R.id.date_text);

        if (mDateText != null) {
            mDateText.setTextColor(tintColor);
        }
    }

    private void setCurrentTime(String currentTime) {
        // Views are looked up lazily, because the controls come from the inflated stub and onStop
        // drops some cached references.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean newVisibility = false;
            boolean oldVisibility = gotoCurrentItem.isVisible();

            // Visible when a track is loaded, the service holds this playlist, and the playlist's
            // current index is not the displayed one. The menu is invalidated only when visibility
            // flips.
            if (this.audioService != null && this.trackIndex != -1 && isServiceOnPlaylist() && !isCurrentTrack()) {
                newVisibility = true;
            }

            if (oldVisibility != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's current index, not the service's track, with trackIndex.
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Polls the service position about once a second, and only while it is on the displayed track.
     * It reposts itself only while playing, so pausing, a null seek bar after onStop, or unbinding
     * ends the chain, and setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isValid = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                if (isValid && audioService.currentTrackIndex != trackIndex) {
                    isValid = false;
                }

                if (isValid) {
                    int currentMillis = audioService.getPosition();

                    if (currentMillis > 0) {
                        seekBar.setProgress(currentMillis);
                        setCurrentTime(TimeFormatter.formatMillis(currentMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current time and flips blinkOn, so while paused the time
     * flashes until stopBlinking restores it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pauses only when the service is on this track; see pausePlayback.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays with the preferred mode and records a play analytics event, like the play
            // context item.
            playTrack(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30563");
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which may come back null, and the
            // bound flag is set either way. The global and the podcast-specific cache files are
            // then selected and loaded.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast30563_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateStatus(item.uri);
                        // The stored position is restored only when the service is not on this
                        // item, because the live position from setupSeekBar applies then.
                        boolean itemPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (!itemPlaying) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is dropped; the binding flag is left for onStop to clear.
            cacheBound = false;
            cacheService = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the reference comes back null the method returns early, so audioBound stays false
            // while audioBinding stays true until onStop.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The assignment inside the condition sets setPlaylistFromService to whether the
                // service holds a non-empty playlist. If that playlist is the same, its instance
                // is adopted and the flag is cleared.
                boolean playlistEstablished = currentPlaylist != null && currentPlaylist.size() != 0;

                boolean setPlaylistFromService = false;

                if (setPlaylistFromService = playlistEstablished) {
                    playlistEstablished = playlist.isSamePlaylist(currentPlaylist);

                    if (playlistEstablished) {
                        playlist = currentPlaylist;
                        setPlaylistFromService = false;
                    }
                }

                // This playlist is handed to the service when the service has none, or has a
                // different one that is not Preparing, Playing or Paused. Example: the service
                // holds another podcast's playlist that is Playing, so it keeps it.
                if (!playlistEstablished && (!setPlaylistFromService || (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused))) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // Starts blinking when the service is paused on this playlist's current item and
                // that item is the displayed track.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (item.isSameAs(serviceItem)) {
                            startBlinking();
                        }
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Without a playlist, the service's non-empty playlist with player type 2 is
                // adopted only when it belongs to this class, by exact class name or by the owner
                // name being part of it, and its current track is loaded.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisTag = getClass().getName();

                    if (thisTag.equals(currentPlaylist.activityClassName) || thisTag.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each download broadcast is handled only for the displayed file.
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows downloaded and total sizes and the bar is
                    // updated; without one only the downloaded size is shown.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                    // A non-empty error message from the downloader is shown; otherwise the
                    // generic ERROR status description is used.
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");

                // Reacts only to loads of the two cache files this activity selects.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30563_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Both a finished download and a file already in the cache mark the item
                    // DOWNLOADED, and the service position is saved with it when the service is on
                    // this track.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    Podcast30563_Episode.this.saveCacheProgress(uri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // The deleted notice replaces the status for 4.5 seconds. Then the handler
                    // shows the live playback state, or the cache state, and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getState(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast30563_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in the FILE extra. STATUS must be the name of a
                // CacheState constant, because valueOf throws for any other string.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");

                    if (status != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // The state is applied only for player type 2 when the broadcast's item is this
                // playlist's current item and that index is the displayed one. In any other case
                // the controls are reset to idle.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                } else {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the displayed file move the bar and are also stored in the
                // cache, so that the position survives unbinding.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);

                    // Follows the service to a new track only when it holds this playlist and the
                    // index differs from the shown one.
                    if (trackIndex != Podcast30563_Episode.this.trackIndex && isServiceOnPlaylist()) {
                        loadTrack(trackIndex);
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    // The error status is shown only while the audio service is bound.
                    if (audioService != null) {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                }
            }
        }
    }
}
