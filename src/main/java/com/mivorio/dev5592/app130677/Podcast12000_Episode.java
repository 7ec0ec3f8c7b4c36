/*
 * Shows one episode of a playlist and controls its playback, download and cache state through two
 * bound services: AudioService plays audio, and AudioCacheService tracks downloaded files, states
 * and saved positions. onStart fetches the playlist, shows the track, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service and receiver fields are null outside the started
 * period. showTrack fills the views for trackIndex and then lines up the buttons, seek bar, status
 * text and menu items with what the services report. Broadcasts are applied only when their URI or
 * track matches the shown episode, and the menus fall back to startService intents for download
 * and delete when the cache service is not bound.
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast12000_Episode extends MivorioActivity
{
    /**
     * Static switch shared by all instances. When false, onCreateContextMenu leaves out the
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete options
     * items.
     */
    private static boolean downloadEnabled = true;
    
	/**
	 * Shared by all instances and consulted only by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker styleChecker = new MivorioActivity.ParentChecker();
    
    /* Services */
	private boolean audioBindRequested;
    /**
     * Set from the binder's serviceReference in onServiceConnected and cleared on disconnect and
     * in onStop, so every use has to allow for null.
     */
    private AudioService audioService;
	/**
	 * True only after a non-null service arrives. audioBindRequested is set as soon as bindService
	 * is called, which stops onStart from binding twice while a connection is pending. onStop
	 * resets both flags.
	 */
	private boolean audioServiceConnected;
    /**
     * Non-null only while registered with broadcastManager. onStart creates a receiver only when
     * its field is null, and onStop unregisters it and nulls the field, so each registration has
     * exactly one matching unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set in onServiceConnected even when the service reference comes back null. onStop unbinds
     * whenever this flag or cacheBindRequested is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the last vibrant dark swatch color. It is applied to the controls strip and the
     * episode header.
     */
    private int toolbarColor;
    
    /* Index of this podcast activity, used for analytics */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack changes it,
     * and only after getItem returns an item; onSaveInstanceState writes it under "Track" and
     * onCreate reads it back.
     */
    private int trackIndex = -1;
    
    /* Local broadcasts */
    private LocalBroadcastManager broadcastManager;
    
    /* Features */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in every onStart by PodcastPreferences.getDefaultPlayMode.
     * It is used for Play clicks and for the context-menu Play entry.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    
    /* Playlist, menu items and views */
    private Playlist playlist;
    /**
     * These four menu items are cached by onCreateOptionsMenu and stay null until the menu exists,
     * so every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These views are found lazily by their setters. onStop nulls seekBar and statusText, so they
     * are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Tint for the play and pause icons and the five text views. applyThemeColor replaces it with
     * a swatch color or a color from the toolbar theme, and keeps it when neither is available.
     */
    private int themeColor = 0xDFFFFFFF;
    
    /* State */
    private boolean blinkOn;
    
    /* Listeners */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Starts playback of the shown episode in the preferred mode and logs a Play event. It is also
     * set as the whole buttons area's click listener while this track is not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // startPlayback returns early without a playlist or with an index the playlist
            // rejects, so a click before any track is shown does nothing except log the event.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            String appName = "Podcast12000";
            Analytics.trackEvent("Podcast Episode", "Play", appName);
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * pausePlayback acts only when the service holds this playlist and is on this track, so a
     * pause click for another episode is ignored.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reconciles the activity's playlist with the service's on connect. If the service is empty,
     * or is idle with a different playlist, it gets this one. If the service holds an equal
     * playlist, that object is adopted. If this activity has none yet, it adopts the service's
     * playlist when the playlist belongs to this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // On this early return audioServiceConnected stays false while audioBindRequested
            // stays true, so onStart does not bind again; onStop still unbinds.
            if (audioService == null) return; // Bail if service is null
            // Set flag indicating successful connection
            audioServiceConnected = true;
            // Initialize the UI
            setupSeekBar();
            // Two cases: the activity already has a playlist from Podcast12000_PlaylistManager or
            // from onNewIntent, or it has none and may take over the playlist the service is
            // playing.
            if (playlist != null) {
                // Sync with service or hand it this playlist if
                // playlists don't match
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist, update it
                    audioService.setPlaylist(playlist);
                    // This is the same player type that this activity puts into its start and play
                    // intents and checks in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Playlists contain same items, store service playlist
                    playlist = servicePlaylist;
                } else {
                    // Replace playlist with this one unless we're already playing
                    if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                        servicePlaylist.playbackState != PlaybackState.Playing &&
                        servicePlaylist.playbackState != PlaybackState.Paused) {
                        // Replace with current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Refresh the menu
                supportInvalidateOptionsMenu();
                // If this is our current track...
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    // Get this AudioItem
                    AudioItem item = playlist.getCurrentItem();
                    // If this AudioItem is the one the service holds, blink the time
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        // The service is paused on this episode when the activity reconnects, so
                        // the current time blinks, as in the Paused branch of
                        // onPlaybackStateChanged.
                        startBlink();
                    }
                }
            } else {
                // If current playlist is null, see if the service is
                // already playing a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopts the service playlist only when it is non-empty and was set with player
                // type 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // See if this is this Activity's playlist
                    String className = getClass().getName();
                    // An exact activityClassName match is accepted, and so is any class name that
                    // contains ownerName. For example, an ownerName of Podcast12000 is contained
                    // in this class's fully qualified name.
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                        // Store a reference
                        playlist = servicePlaylist;
                        // Load the current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        // audioBindRequested is left true, so onStart does not bind a second time while the
        // original binding is still registered. onStop still unbinds it.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, sets the shared cache file and loads this podcast's own cache file, then
     * refreshes the status, saved position and menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // onStart makes the same two calls when it finds the cache service already bound,
                // so both paths leave the service on the same files.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast12000_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Restore progress
                        boolean inUse = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                        // A saved position is restored only when the player is not on this track.
                        // Otherwise setupSeekBar and progressUpdater show the live position, and a
                        // saved value would overwrite it.
                        if (!inUse) restoreProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    /**
     * Each tick flips the current-time text between visible and invisible. stopBlink makes it
     * visible again so a stop never leaves it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    }});

    /**
     * Self-rescheduling one-second loop that copies the player position into the seek bar and the
     * time text while this episode is playing. setupSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        // Returning here ends the loop, for example after onStop has nulled seekBar or the
        // service. Only setupSeekBar can start it again.
        if (seekBar == null || audioService == null) return;
        final boolean isPlayingOrPaused = audioService.isPlaying() || audioService.isPaused();
        if (!isPlayingOrPaused) return;
        // Update progress only if this is our playlist and track
        final boolean ourPlaylist = (playlist != null && playlist.isSamePlaylist(audioService
                .getPlaylist()));
        // Both the same playlist and the same track index are needed. Another episode playing in
        // this playlist leaves the shown position untouched but keeps the loop running.
        final boolean ourTrack = ourPlaylist
                && audioService.currentTrackIndex == trackIndex;
        if (ourTrack) {
            final int position = audioService.getPosition();
            // A position of 0 or less shows as 0 and "0:00" instead of a negative time.
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
        // Keep advancing if still playing
        if (audioService.isPlaying()) {
            // The loop is re-posted only while the player is still playing, so a pause or stop
            // ends it after at most one more tick.
            seekBar.postDelayed(progressUpdater, 1000);
        }
    }};

    /**
     * Lazily finds the seek bar. Callers use the field afterwards, so they must check this result
     * for null first.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache service's state for uri, or fallback when the service is unbound or
     * reports NONE. For example, an unbound service with fallback PLAYING gives PLAYING, while a
     * bound service reporting DOWNLOADED gives DOWNLOADED.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState state = audioCacheService != null ?
            audioCacheService.getState(uri) : CacheState.NONE;
        return state != CacheState.NONE ? state : fallback;
    }

    /**
     * A value of -1 means no swatch color. The backgrounds change only for a real color, and the
     * text color goes through applyThemeColor, which handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantDark, int vibrantText) {
        // Control backgrounds
        if (vibrantDark != -1) {
            toolbarColor = vibrantDark;
            final LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(
                    toolbarColor);
            final LinearLayout episodeHeader =
                (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(
                    toolbarColor);
        }
        // Text views and icons
        applyThemeColor(vibrantText);
    }

    /**
     * With -1 the color is resolved from the toolbar_theme attribute, and themeColor keeps its
     * previous value if that attribute resolves to 0. The result tints the play and pause icons
     * and five text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.extractColor(
                    ThemeUtils.resolveTheme(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        final ImageView playIcon =
            (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but paints its pixels in themeColor.
        if (playIcon != null) playIcon.setColorFilter(
                themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon =
            (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(
                themeColor, PorterDuff.Mode.SRC_IN);
        final TextView currentText =
            (TextView)findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(themeColor);
        final TextView statusText =
            (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(themeColor);
        final TextView totalText =
            (TextView)findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(themeColor);
        final TextView trackText =
            (TextView)findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(themeColor);
        final TextView dateText =
            (TextView)findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(themeColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast12000_activity_title);

        // Inflate controls
        final ViewStub musicControls =
            (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The episode_controls layout is inflated here, before the button lookups below, which
            // search the whole view tree for play, pause and buttons.
            musicControls.setLayoutResource(
                    R.layout.episode_controls);
            // The inflated layout keeps the id from its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            final View audioControls = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so no empty space remains.
            if (audioControls == null) musicControls.setVisibility(View.GONE);
        }
        
        // Play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // registerForContextMenu makes a long press on this button open onCreateContextMenu.
        if (playButton != null) {
            // Click listener
            playButton.setOnClickListener(playClickListener);
            // Context menu
            registerForContextMenu(playButton);
        }
        
        // Pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            // Click listener
            pauseButton.setOnClickListener(pauseClickListener);
            // Context menu
            registerForContextMenu(pauseButton);
        }

        // Controls view
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // The whole buttons area also opens the context menu on a long press. Its click action is
        // switched between play and pause by updatePlayPauseButtons.
        if (buttonsView != null) registerForContextMenu(buttonsView);
        
        // Look up this podcast's activity index
        if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast12000");

        // Saved instance state
        if (savedInstanceState != null) {
            // showTrack here needs a playlist. Without one, onStart shows this restored index
            // after fetching the playlist from Podcast12000_PlaylistManager.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    
        // If we have a playlist but no track index, check intent extras for
        // track index
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Falls back to -1 when the extra is missing. showTrack changes trackIndex only
                // when getItem returns an item for the index.
                int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is replaced with the manager's current playlist before the index is
                // looked up in it.
                playlist = Podcast12000_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrack);
            }
        }

        // Content ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ensure correct color
        applyThemeColor(-1);
    }

    /**
     * Adds an entry only when its id is not already in the menu, so repeated calls for one id
     * produce a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Builds a long-press menu that depends on the track's state. Remote episodes not yet
     * downloaded get download, cancel, stream, pause and stop entries. Other episodes get play,
     * pause and stop. Rewind and delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu shows only its header.
        if (audioCacheService == null || playlist == null) return;
        
        AudioItem item = playlist.getItem(trackIndex);
        
        // This branch covers remote episodes whose file is not in the cache. Local files, assets,
        // already downloaded episodes and missing items go to the other branch.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
            // canDownload is false while the episode is QUEUED, DOWNLOADING, DOWNLOADED or
            // PLAYING, so the two download entries disappear once a download has begun.
            if (downloadEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu,
                    MENUITEM_DOWNLOAD_AND_PLAY,
                    R.string.audio_context_menu_download_and_play);
                addMenuItem(menu,
                    MENUITEM_DOWNLOAD,
                    R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu,
                    MENUITEM_CANCEL_DOWNLOAD,
                    R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED. For example, a QUEUED episode shows Stream next to
            // Cancel download.
            final String uri = getCurrentUri();
            // Offer streaming only if the item isn't already streaming, downloading or playing
            final boolean noAction;
            if (audioCacheService != null) {
                final CacheState uriState = audioCacheService.getState(uri);
                noAction = CacheItem.CacheState.STREAMING != uriState &&
                    CacheItem.CacheState.DOWNLOADING != uriState &&
                    CacheItem.CacheState.DOWNLOADED != uriState &&
                    CacheItem.CacheState.PLAYING != uriState &&
                    CacheItem.CacheState.PAUSED != uriState;
            } else {
                noAction = false;
            }
            if (noAction) addMenuItem(menu,
                    MENUITEM_STREAM,
                    R.string.audio_context_menu_stream);
            // Pause needs the service to be playing this playlist's shown track. Stop also accepts
            // a paused player.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu,
                    MENUITEM_PAUSE,
                    R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() &&
                (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu,
                    MENUITEM_STOP,
                    R.string.audio_context_menu_stop);
            }
        } else {
            // Play
            if (audioService == null) {
                // Service not yet started
                if (!isPlayingCurrentTrack() ||
                    !audioService.isPlaying()) addMenuItem(menu,
                        MENUITEM_PLAY,
                        R.string.audio_context_menu_play);
            } else {
                // Service started
                if (!isPlayingCurrentTrack() ||
                    !audioService.isPlaying()) addMenuItem(menu,
                        MENUITEM_PLAY,
                        R.string.audio_context_menu_play);
                // Pause
                if (isPlayingCurrentTrack() &&
                    audioService.isPlaying()) {
                    addMenuItem(menu,
                        MENUITEM_PAUSE,
                        R.string.audio_context_menu_pause);
                }
                // Stop
                if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() ||
                     audioService.isPaused())) {
                    addMenuItem(menu,
                        MENUITEM_STOP,
                        R.string.audio_context_menu_stop);
                }
            }
        }
            // Reached from both branches. Rewind appears whenever the seek bar is past 0. Delete
            // can appear only for episodes handled by the second branch, because the first branch
            // requires the file not to be downloaded.
            if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu,
                MENUITEM_REWIND,
                R.string.audio_context_menu_rewind);
            if (audioCacheService.isDownloaded(getCurrentUri())) addMenuItem(menu,
                MENUITEM_DELETE,
                R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled id returns true, including the cases that end in a toast. Unknown ids go to
        // the base class.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the track the playlist reports as current. When that index is -1, or there
            // is no playlist, a toast explains why nothing changed.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    } else {
                        Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
                return true;
            // The shared text is "title (artist, album, date) uri", and each missing part is left
            // out. For example, title Ep 1 with artist A and a parseable date gives "Ep 1 (A,
            // <short date>) <uri>", and album B alone gives "Ep 1 (B) <uri>". Without a playlist,
            // the activity title is shared.
            case R.id.share:
                // Get the item title
                String item_title = getTitle().toString();
                // Get the AudioItem
                if (playlist != null) {
                    String share_text = "";
                    AudioItem item_audio = playlist.getItem(trackIndex);
                    if (item_audio != null) {
                        // Get audio details
                        String audio_title = item_audio.title;
                        String audio_artist = item_audio.artist;
                        String audio_album = item_audio.album;
                        String audio_pubDate = item_audio.date;
                        boolean hasArtist = false,
                                hasAlbum = false,
                                hasDate = false;
                        if (audio_artist != null &&
                            audio_artist.length() > 0) {
                            hasArtist = true;
                        }
                        if (audio_album != null &&
                            audio_album.length() > 0) {
                            hasAlbum = true;
                        }
                        if (audio_pubDate != null &&
                            audio_pubDate.length() > 0) {
                            hasDate = true;
                        }
                        // Attach optional details
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = audio_title + " (";
                            if (hasArtist) {
                                details += audio_artist;
                                if (hasAlbum) {
                                    details += ", " + audio_album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out, and the
                                    // other details stay.
                                    Date date = DateParser.parse(audio_pubDate);
                                    if (date != null) {
                                        details += ", " +
                                            DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += audio_album;
                                if (hasDate) {
                                    Date date = DateParser.parse(audio_pubDate);
                                    if (date != null) {
                                        details += ", " +
                                            DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(audio_pubDate);
                                if (date != null) {
                                    details +=
                                        DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            audio_title = details + ")";
                        }
                        share_text = audio_title + " ";
                        share_text += item_audio.uri;
                    }
                    item_title = share_text;
                }
                // The text goes into the listening_to string resource and is offered to any app
                // that accepts plain-text ACTION_SEND.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, item_title));
                startActivity(intent);
                return true;
            // Seeks the service's current track to 0 and zeroes the saved progress of the
            // playlist's current item. The visible seek bar is reset only when the player is on
            // the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem saveItem = playlist.getCurrentItem();
                        if (saveItem != null) {
                            audioCacheService.setProgress(saveItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop goes to the service as a STOP action through startService, and only when the
            // service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // A bound cache service is called directly with autoplay off. Otherwise a DOWNLOAD
            // intent carrying FROM_URI and AUTOPLAY=false starts the service, which then performs
            // the same request.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Delete uses the same two paths as download: a direct call when bound, otherwise a
            // DELETE intent with the URI.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIt = new Intent(
                        "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    deleteIt.putExtra(
                        "com.mivorio.dev5592.app130677.extra.FROM_URI",
                        getCurrentUri());
                    startService(deleteIt);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items are cached so updateMenuItems, onPrepareOptionsMenu and
        // updateGotoTrackItem can change their visibility later without looking them up again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item always shows as a toolbar action with the share
        // icon; otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown track. For example, current 3 with
        // shown 5 makes it visible, and current 3 with shown 3 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Show only if the service holds this playlist
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Show only if current_track is set
                int currentTrack = playlist.getCurrentIndex();
                // Show only if current track is not this track
                gotoCurrentTrackItem.setVisible(
                    isPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // All three download-related items are hidden when downloads are switched off or the cache
        // service or playlist is missing.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            final String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // True for a remote episode not yet in the cache. Download additionally requires
            // canDownload, Cancel requires a QUEUED or DOWNLOADING state, and Delete depends only
            // on the file being downloaded.
            final boolean canDelAnyway =
                item != null && item.isRemote()
                && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) downloadItem.setVisible(
                canDelAnyway && canDownload(uri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(
                canDelAnyway && isQueuedOrDownloading(uri));
            if (deleteItem != null) deleteItem.setVisible(
                audioCacheService.isDownloaded(getCurrentUri()));
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The "Track" key is read back in onCreate and restores the shown episode after the activity
     * is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    public void onResume()
    {

        super.onResume();
    }

    public void onPause()
    {

        super.onPause();
    }

    /**
     * Loads the banner again into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // Insert content ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Runs in this order: get the playlist, show the saved or requested track, read the play mode,
     * bind the two services, register the three receivers, then set up the seek bar. onStop undoes
     * the binding and registration steps, so they repeat on every start.
     */
    public void onStart()
    {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast12000_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            if (this.trackIndex != -1) {
                // A track index kept from earlier, including one restored in onCreate, takes
                // priority over the intent's TRACK_INDEX.
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        
        // Get the play mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, with player type 2 in the intent. BIND_AUTO_CREATE
        // creates it if needed, and onServiceConnected later does the playlist reconciliation.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE",
                2);
            bindService(
                intent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent it = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, until it is stopped.
            startService(it);
            bindService(it, cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // An already bound cache service gets the same two file calls that onServiceConnected
            // makes.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast12000_cache.dat");
            }
        }

        // The receivers use LocalBroadcastManager, so they receive only broadcasts sent inside
        // this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction(
                "com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter =
                new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction(
                "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction(
                "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction(
                "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter =
                new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // When the audio service is not connected yet, this call only finds the seek bar.
        // onServiceConnected calls setupSeekBar again once the service arrives.
        setupSeekBar();
    }

    public void onStop()
    {

        super.onStop();

        // The cache is saved before the unbind below nulls audioCacheService.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds when a bind was merely requested too, because bindService registered the
        // connection at request time.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these views makes the next lookup fetch them again, and it stops
        // progressUpdater, which returns when seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
    
        // stopBlink stops the timer and restores the time text only when that view has already
        // been looked up.
        stopBlink();
        super.onDestroy();
    
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is replaced only when
     * the manager has one, and a TRACK_INDEX of -1 leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast12000_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own description; for
     * example, DOWNLOADED shows the downloaded text and READY shows nothing.
     */
    private void updateStatusText(CacheState state)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getDescription(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Ids for entries that onCreateContextMenu adds in code. onContextItemSelected dispatches on
     * them separately from the R.id options items.
     */
    private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same action as a Play click: plays in the preferred mode and logs the event.
            case MENUITEM_PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                String appInstance = "Podcast12000";
                Analytics.trackEvent("Podcast Episode", "Play", appInstance);
                return true;
            // Downloads the episode and plays it when done. The PendingIntent that will start
            // playback is built for this playlist and track.
            case MENUITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched to, and
                        // reusing, an earlier one with an equal intent.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = Podcast12000.getPlayPendingIntent(
                            this, playlist,
                            trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(),
                                false, true, playIntent);
                        } else {
                            // The unbound fallback carries AUTOPLAY=true and the PendingIntent, so
                            // the service can start playback after the download finishes.
                            Intent download = new Intent(
                                "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                getCurrentUri());
                            download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                true);
                            download.putExtra(
                                "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                playIntent);
                            startService(download);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12000");
                    }
                }
                return true;
            case MENUITEM_STREAM:
                // Streams regardless of the preferred play mode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12000");
                return true;
            case MENUITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(),
                        false);
                } else {
                    Intent download = new Intent(
                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                        getCurrentUri());
                    download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                        false);
                    startService(download);
                }
                return true;
            case MENUITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case MENUITEM_PAUSE:
                // pausePlayback repeats this check on its own; the check here only avoids the
                // call.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENUITEM_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same rewind behaviour as the options item: the service's current track is seeked to
            // 0 and its saved progress cleared.
            case MENUITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem saveItem = playlist.getCurrentItem();
                        if (saveItem != null) {
                            audioCacheService.setProgress(saveItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENUITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIt = new Intent(
                        "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    deleteIt.putExtra(
                        "com.mivorio.dev5592.app130677.extra.FROM_URI",
                        getCurrentUri());
                    startService(deleteIt);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Turns download progress, cancel and error broadcasts for the shown episode into status text,
     * progress bar changes and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI =
                    intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                // Events for other episodes are ignored. The empty-URI check also stops an empty
                // extra from matching getCurrentUri's empty fallback when no track is shown.
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    final long bytes =
                        intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES",
                            0L);
                    final long totalBytes =
                        intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES",
                            0L);
                    // With a known total, the status shows "x of y" and the progress bar is
                    // updated in units from toProgressUnits. With an unknown total (the 0
                    // default), only the byte count is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(
                            TimeFormatter.formatProgress(
                                context,
                                bytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(
                            TimeFormatter.toProgressUnits(bytes),
                            TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(
                            TimeFormatter.formatBytes(
                                context,
                                bytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress broadcast. updateMenuItems invalidates the menu only
                    // when a visibility actually changes.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // The service's own error message is preferred. Without one, the generic ERROR
                    // description is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(
                            context.getString(
                            R.string.error_message,
                            errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts to the shown episode: cache file loads, download start and
     * finish, deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only loads of the two cache files set by this activity refresh the menu.
                if (filename != null && (filename.equals(
                        "audio_cache.dat") ||
                    filename.equals(
                        "Podcast12000_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);
                    // Store the DOWNLOADED state together with the player's position when the
                    // player is on this track.
                    saveCacheState(fromURI, CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    // status_deleted is shown first; the delayed task below replaces it with the
                    // live status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4500 ms the status becomes PLAYING or PAUSED if the player reports
                        // either, otherwise the cache state for the current URI. With neither
                        // service able to answer, only the menu is refreshed.
                        handler.postDelayed(new Runnable() { public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatusText(CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatusText(CacheState.PAUSED);
                                } else if (audioCacheService != null) {
                                    updateStatusText(
                                        audioCacheService.getState(getCurrentUri()));
                                }
                            } else if (audioCacheService != null) {
                                updateStatusText(audioCacheService.getState(getCurrentUri()));
                            }
                            updateMenuItems();
                        }}, 4500);
                    }
                    // The toast gives immediate feedback on top of the temporary status text.
                    Toast.makeText(Podcast12000_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(
                            context.getString(
                                R.string.error_message,
                                errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra rather than FROM_URI.
                String fromURI = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FILE");
                if (fromURI != null && fromURI.length() > 0 &&
                    fromURI.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {
                        // The status string must be a CacheState constant name, because
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheState st = CacheState.valueOf(status);
                        updateStatusText(st);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The intent always goes through startService so the action runs. If the service is not
     * connected, it is also bound with the same intent. Otherwise the seek bar is refreshed now,
     * because no onServiceConnected callback will follow.
     */
    private void startPlayerService(Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void startBlink()
    {
        // BlinkTimer runs the toggle runnable until stopBlink stops it.
        if (blinkTimer != null) blinkTimer.start();
    }
    
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the player's live position and duration when the prepared service is on this track,
     * and otherwise the position saved in the cache. It also installs the drag listener and sets
     * the play/pause buttons.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean ourPlaylist =
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean ourTrack =
                ourPlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && ourTrack) {
                // The maximum is set only from the live player. In the other branch it keeps the
                // value showTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());
                String position = "0:00";
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    position = TimeFormatter.formatMillis(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(position);
                int duration = audioService.getDuration();
                setTotalTime((duration > 0 ?
                        TimeFormatter.formatMillis(duration) : "0:00"));
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ?
                    playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    String position = "0:00";
                    // Use the saved position, if any
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.formatMillis(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(position);
                } else seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags are handled, so programmatic setProgress calls do not seek
                    // or save.
                    if (fromTouch && audioService != null) {
                        final boolean ourPlaylist =
                            (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));
                        final boolean ourTrack =
                            (ourPlaylist &&
                            audioService.currentTrackIndex == trackIndex);
                        // The player seeks only when it is on this track. The time text and the
                        // saved progress change either way, so dragging an idle episode sets the
                        // position that startPlayback later passes as SEEK_TO.
                        if (ourPlaylist && ourTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // The pause button shows only while this track is actually playing.
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
        }
    }

    /**
     * Brings the buttons, blink, progress and status in line with the service's current state for
     * the shown track. When the service is on another track, it shows the play button and stops
     * blinking.
     */
    private void syncWithService()
    {
        if (audioService != null) {
            final boolean ourTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                // Reset runs first, so a saved position greater than 0 wins and anything else
                // leaves the seek bar at 0:00.
                resetProgress();
                restoreProgress(getCurrentUri());
                stopBlink();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering text is shown only for a remote item that is not in the cache, or
                    // when the cache cannot be checked.
                    if (item != null && item.isRemote() &&
                        (audioCacheService == null ||
                        !audioCacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Update buttons, progress and status for a new player state
    private void onPlaybackStateChanged(PlaybackState state)
    {
        // Handles a state broadcast already matched to this track. Unlike syncWithService, a stop
        // here leaves the position at 0 without restoring the saved one.
        updatePlayPauseButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            updateStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                    (audioCacheService == null ||
                    !audioCacheService.isDownloaded(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Routes player broadcasts: state changes and errors for this track, position updates for this
     * file, and track changes within this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra(
                        "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2 when the playlist's current
                // index is the shown track and the broadcast item is the same as that current
                // item. Any other state change resets this screen to idle.
                if (playerType == 2 &&
                    playlist != null &&
                    item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) ==
                        PlaybackState.Playing) {
                        // Playing can make the go-to-current item's visibility change, so it is
                        // checked again.
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Get URI
                String uri = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.FILE");
                // Position updates also go into the cache, so the last reported position survives
                // leaving the screen.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra(
                        "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field, so the field is reached through the
                // qualified this.
                int trackIndex = intent.getIntExtra(
                    "com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                    -1);
                // Follows the player to its new track only when the service holds this playlist
                // and the index differs from the shown one.
                if (trackIndex != Podcast12000_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) updateStatusText(CacheState.ERROR);
            }
        }
    }

    private boolean isCurrentFile(String uri)
    {
        // Null or empty URIs never match, even when getCurrentUri itself returns the empty
        // fallback.
        return uri != null && uri.length() > 0
            && uri.equals(getCurrentUri());
    }

    private String getCurrentUri()
    {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    private void restoreProgress(String uri)
    {
        // Only a positive saved position is applied. A value of 0 or less leaves the seek bar as
        // it was, so callers reset it first.
        if (audioCacheService != null) {
            final int pos = audioCacheService.getProgress(uri);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
        }
    }

    private boolean isPlaylistActive()
    {
        // True when the service holds an equal playlist, whatever its track. Stop, rewind and
        // track following use this check.
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that Cancel here checks only the
     * DOWNLOADING state. The menu is invalidated only when at least one visibility changed, which
     * keeps frequent progress broadcasts from rebuilding it.
     */
    private void updateMenuItems()
    {
        boolean needsUpdate = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        } else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean canDelAnyway =
                item != null && item.isRemote() &&
                !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean visible = canDelAnyway && canDownload(uri);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = canDelAnyway && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = audioCacheService.isDownloaded(getCurrentUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
        }
        if (needsUpdate) supportInvalidateOptionsMenu();
    }

    private void resetProgress()
    {
        // Also resets the time text, even when no seek bar is found.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Local files and assets play directly. A remote episode that is not a live stream plays from
     * the cache when downloaded, streams in STREAM mode, and otherwise starts a download with
     * autoplay. Each play path first passes this playlist to a bound service and sends the seek
     * bar position as SEEK_TO.
     */
    private void startPlayback(PlayerType playerType)
    {
        // Without a playlist or with an index the playlist rejects, the method does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The seek bar position becomes the start point and is also saved. For example, a
                // thumb at 120000 starts playback at 2:00.
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPos);
                }
                updateStatusText(CacheState.PLAYING);
                startPlayerService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        boolean streaming = playing && audioService.isStreaming();
                        // The status shows STREAMING only when the service is already on this file
                        // and reports streaming; otherwise it shows PLAYING.
                        updateStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                        startPlayerService(intent);
                        return;
                    }
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        boolean fromCache = playing && audioService.isPlayingLocalFile();
                        // The opposite default: STREAMING unless the service is already playing
                        // this file from a local file.
                        updateStatusText(fromCache ? CacheState.PLAYING : CacheState.STREAMING);
                        startPlayerService(intent);
                        return;
                    }
                    // The download-and-autoplay path runs only when canDownload allows it. For
                    // example, an already QUEUED episode in download mode gets no new request
                    // here.
                    if (canDownload(item.uri)) {
                        String fromURI = item.uri;
                        if (fromURI != null && fromURI.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // The toast appears only when the cache service reports that it
                                // could not start the download.
                                if (!audioCacheService.download(fromURI, true)) {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG)
                                        .show();
                                }
                            } else {
                                Toast.makeText(this,
                                    R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updateCacheStatus(String uri)
    {
        if (audioCacheService != null)
            updateStatusText(audioCacheService.getState(uri));
    }

    private CacheState getCacheState(String uri)
    {
        if (audioCacheService != null)
            return audioCacheService.getState(uri);
        return CacheState.NONE;
    }

    /**
     * Matches only DOWNLOADING. isQueuedOrDownloading also accepts QUEUED.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null) return false;
        return (audioCacheService.getState(uri) ==
            CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isCurrentTrack()
    {
        // Compares with the playlist's own current index and does not consult the service.
        return (playlist != null &&
            playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(uri);
        return (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isPlayingCurrentTrack()
    {
        // Does not check whether the player is playing, so callers add isPlaying or isPaused where
        // that matters.
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex);
    }

    /**
     * False when the cache service is unbound. Any state except QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING allows a download; for example, PAUSED or STREAMING does.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(uri);
        return (state != CacheItem.CacheState.QUEUED &&
            state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING);
    }

    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            final boolean ourPlaylist =
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean ourTrack =
                ourPlaylist &&
                audioService.currentTrackIndex == trackIndex;
            if (ourPlaylist && ourTrack) {
                final String uri = getCurrentUri();
                if (audioCacheService != null) {
                    // The cache state is set to PAUSED before the PAUSE intent is sent to the
                    // service.
                    audioCacheService.setState(
                        uri, CacheItem.CacheState.PAUSED);
                }
                Intent pause = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(),
                    AudioService.class);
                startService(pause);
            }
        }
    }

    /**
     * Does nothing without a uri, cache service or playlist. Unless the player is on this track, pos
     * stays -1 and only the status is written, so a stored position is not overwritten.
     */
    private void saveCacheState(String uri, CacheState state)
    {
        if (uri == null || audioCacheService == null || playlist == null) return;
        int pos = isPlayingCurrentTrack() ?
            audioService.getPosition() : -1;
        if (pos != -1)
            audioCacheService.setProgressAndState(uri, pos, state);
        else
            audioCacheService.setState(uri, state);
    }

    private int getSeekPosition()
    {
        // Returns 0 when no seek bar can be found.
        if (getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The maximum is set before the progress so the new value is not clamped to an old maximum.
     * The bar hides once progress reaches the total; for example, 50 of 100 shows it and 100 of
     * 100 hides it.
     */
    private void setDownloadProgress(int progress, int total)
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows go-to-current when the service holds this playlist and the playlist's current index
     * differs from the shown track. The menu is invalidated only when the visibility flips.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null) {
            final boolean wasVisible = gotoCurrentTrackItem.isVisible();
            final boolean visible = audioService != null &&
                trackIndex != -1 &&
                isPlaylistActive() &&
                !isCurrentTrack();
            if (wasVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /** Display the specified track from the playlist. */
    private void showTrack(int index)
    {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // trackIndex changes only after a real item is found, so a bad index leaves the previous
        // track shown.
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String pubDate = item.date;
        final String dateText;
        if (pubDate != null && pubDate.length() > 0) {
            Date date = DateParser.parse(pubDate);
            Date now = new Date();
            if (date != null) {
                // Parsed dates show as an abbreviated relative span with minute resolution. A date
                // that cannot be parsed is shown as its raw text.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                    now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    (DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
            } else {
                dateText = pubDate;
            }
        } else {
            dateText = "";
        }
        TextView txtTitle = (TextView)findViewById(R.id.title_text);
        if (txtTitle != null) txtTitle.setText(title);

        // Update track position
        final TextView trackText =
            (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based; for example, index 0 in a playlist of 12 items passes
            // 1 and 12 to the x_of_y string.
            String trackStr = getString(R.string.x_of_y,
                trackIndex + 1,
                playlist.size());
            if (trackText != null) {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }

        // Show the publication date
        final TextView pubDateText =
            (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (pubDateText != null) {
                pubDateText.setText(
                    dateText);
                pubDateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (pubDateText != null)
                pubDateText.setVisibility(View.GONE);
        }

        TextView txtDescription = (TextView)findViewById(R.id.description_text);
        if (txtDescription != null) txtDescription.setText(
            description == null ?
            getString(R.string.no_description) : description);
        TextView txtArtistHeading =
            (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        String artistText = item.artist;
        boolean emptyString = true;
        if (artistText != null && artistText.length() > 0) emptyString = false;
        if (!emptyString) {
            if (txtArtistHeading != null) txtArtistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            TextView txtArtist =
                (TextView)findViewById(R.id.artist_text);
            if (txtArtist != null) {
                txtArtist.setText(artistText);
                txtArtist.setVisibility(View.VISIBLE);
            }
        } else {
            if (txtArtistHeading != null) txtArtistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            TextView txtArtist =
                (TextView)findViewById(R.id.artist_text);
            if (txtArtist != null) txtArtist.setVisibility(View.GONE);
        }

        // Get current file URI
        String uri = item.uri;
        // Initial status
        updateCacheStatus(uri);
        CacheState state = getCacheState(uri);
        // Download progress stays visible only for an episode that is still downloading.
        if (state != CacheState.DOWNLOADING) hideDownloadProgress();
        // Restore progress and total time
        // Item duration is in seconds and the seek bar works in milliseconds. For example, 90
        // seconds sets the max to 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }
        // Reset first, then restore, so a new track never keeps the previous track's position.
        resetProgress();
        restoreProgress(uri);
        updateGotoTrackItem();
        updateMenuItems();
        // Runs last because it depends on trackIndex, the seek bar maximum and the restored
        // position being set.
        syncWithService();

        getActivityTitleForAnalytics();
        String appInstance = AppUtils.getActivityName(this,
            podcastId);
        // The event category includes the activity name looked up through podcastId.
        Analytics.trackEvent(
            "Podcast (" + appInstance + ")", "Show Track", title);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override protected boolean isParentReachable() {
        return styleChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }
    
    /**
     * Switches the whole buttons area's click between pause and play, and shows exactly one of the
     * two buttons.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}
