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

public class Podcast34534_Episode extends MivorioActivity {

    /**
     * Static, so all instances of this screen share one checker.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Get the names of the parent activity java classes from the string array for this activity.
     *
     * @return A String [] of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // Context menu item ids
    private static final int CONTEXT_PLAY_AND_CACHE_ID = 11;
    private static final int CONTEXT_CACHE_NOT_PLAY_ID = 12;
    private static final int CONTEXT_CANCEL_CACHE_ID = 13;
    private static final int CONTEXT_STREAM_ID = 14;
    private static final int CONTEXT_PLAYER_DEFAULT_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_REWIND_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;

    /**
     * Static, so shared by all instances. When false, the download, cancel and delete options stay
     * hidden in the options menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 until onCreate looks up the index of the podcast activity. It is used in the name of the
     * Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. showTrack sets it only for an item that exists, and onCreate may
     * restore a saved value.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * This default holds until onStart reads the play mode preference. The play button and the
     * default context item use it.
     */
    private PlayerType playMode = PlayerType.STREAM;

    // Service connection status variables

    private AudioService audioService;
    private boolean audioServiceConnected;
    private boolean audioBindRequested;

    private AudioCacheService cacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    private Playlist playlist;

    // Click listeners for the play / pause controls

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34534");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    // Handler used to post delayed status updates

    private final Handler handler = new Handler();

    /**
     * Blinking marks a paused track. It starts on Paused and stops on Playing, Stopped and
     * Preparing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time text, and stopBlink makes it visible again.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // The position is copied only when the service is on the shown track of this
                    // playlist. Otherwise the loop keeps running without touching the seek bar.
                    boolean trackActive = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
                    if (trackActive) {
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
                        // Posts itself again once a second only while the service is playing.
                        // After a pause or stop the loop ends, and setupSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // The Audio Service connection used to sync up the media player / UI.

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            // With no service, audioServiceConnected stays false, so the next startAndBind binds
            // again.
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean hasActivePlaylist = activePlaylist != null && activePlaylist.size() != 0;

                if (hasActivePlaylist) {
                    if (!playlist.isSamePlaylist(activePlaylist)) {

                        // Only replace the service's playlist if no track in it is being played.

                        if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing && activePlaylist.playbackState != AudioService.PlaybackState.Playing && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this screen tests for when it adopts the
                            // service's playlist on connect and when it filters STATE_CHANGED
                            // broadcasts. It is therefore set together with every setPlaylist call
                            // in this class.
                            audioService.playerType = 2;
                        }

                    } else {
                        // Keep the active playlist (which contains the same items as the playlist from the intent)
                        playlist = activePlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refreshes the options menu so the goto item reflects the playlist now held.
                supportInvalidateOptionsMenu();

                // On reconnecting to a service that is paused on the track shown here, the time
                // display starts blinking again. The isSameItem check stops a matching index that
                // holds a different item from triggering it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem pausedItem = playlist.getCurrentItem();
                    if (pausedItem != null && pausedItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {

                // Check if we are showing a playlist view for the item currently being played
                Playlist activePlaylist = audioService.getPlaylist();
                boolean hasActivePlaylist = activePlaylist != null && activePlaylist.size() > 0;

                // The service's playlist is adopted only when it came from an episode screen
                // (player type 2) and names this activity, either by exact class name or by a
                // source name contained in the class name. Any other playlist is left alone.
                if (hasActivePlaylist && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();

                    // Is it the same activity?
                    if (activityClassName.equals(activePlaylist.activityClassName) || activityClassName.contains(activePlaylist.ownerName)) {

                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            // Set even when the service reference is null, so that onStop still unbinds this
            // connection.
            cacheServiceConnected = true;

            if (cacheService != null) {
                // Load the shared cache data and this podcast's cache data
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast34534_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restore any part played, unless we are playing back now
                        boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!playing) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    // Player UI variables

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView statusText;

    // Whether the blink timer has changed the current time text view to be visible or not
    private boolean blinkVisible;

    // Accent colour for audio UI
    private int accentColor = -536870913;
    private int toolbarColor;

    // Internal member variables

    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioReceiver;

    private MenuItem gotoCurrentTrackItem;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Create the MenuInflater on the Activity and add menu items to the menu.
     * Then get a reference to the menu items so that they can be enabled / disabled later on.
     * Then call the super onCreateOptionsMenu to add the theme inflation.
     *
     * @param menu The options menu to fill.
     * @return <code>true</code> if the menu was successfully created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);                  // Always added
        downloadItem = menu.findItem(R.id.download);                // Always added
        cancelDownloadItem = menu.findItem(R.id.cancel_download);   // Always added
        deleteItem = menu.findItem(R.id.delete);                    // Always added

        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set the share icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called whenever the menu is about to be shown.
     * Used here to show or hide the menu items depending on the current track and its download status.
     *
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {

            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // The jump is offered only when this playlist is the service's, it has a current
                // track, and that track is not the one shown.
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);

            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Enable options in the menu depending on the selected track and its download status
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            // Download items apply only to remote items not yet in the cache. For local items all
            // three stay hidden.
            boolean cacheable = item != null && item.isRemote() && !cacheService.isDownloaded(uri);

            if (downloadItem != null) downloadItem.setVisible(cacheable && canDownload(uri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
            if (deleteItem != null) deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));

        } else {
            // Hide all options from the menu
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item is clicked.
     * If it is one of ours then respond to that click appropriately. If not then pass it to the super implementation of this method to handle.
     *
     * @param item One of the menu items selected.
     * @return <code>true</code> if it was handled, otherwise call the superclass function.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share: {
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;

                        String artist = audioItem.artist;
                        boolean hasArtist = artist != null && artist.length() > 0;

                        String album = audioItem.album;
                        boolean hasAlbum = album != null && album.length() > 0;

                        String date = audioItem.date;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri" and leaves out missing parts.
                        // For example, title "Ep 5", artist "Host", album "Show" and no date give
                        // "Ep 5 (Host, Show) " followed by the URI.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null) {
                                    title += DateUtils.formatDateTime(this, dateObject.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    } else {
                        // A playlist with no item at the shown index shares an empty title.
                        // Without a playlist, the activity title is used.
                        title = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                // Share and preferences break out to the startActivity call below; every other
                // case returns directly.
                break;
            }

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Create a ContextMenu for this podcast episode.
     * Only show relevant and available menu options depending on the track that was selected, and its current download status.
     *
     * @param menu     The menu object that will be shown on the ContextMenu.
     * @param view     The View that was long clicked on, in order to show the ContextMenu.
     * @param menuInfo Extra menu info that may be used to create the ContextMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_PLAY_AND_CACHE_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_CACHE_NOT_PLAY_ID, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_CANCEL_CACHE_ID, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState status = getCacheStatus(getCurrentUri());
                // Streaming is offered only while the item is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, CONTEXT_STREAM_ID, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
                }

            } else {
                if (audioService == null) {

                    // The player is not active so allow the user to play the currently active track
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAYER_DEFAULT_ID, R.string.audio_context_menu_play);
                    }

                } else {

                    // The player is active, so offer to pause or stop playback
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAYER_DEFAULT_ID, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // If the track has progressed, show the rewind option too
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_REWIND_ID, R.string.audio_context_menu_rewind);
            }

            // If the item is downloaded, allow the user to delete it
            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Add a single menu item to the context menu, but first check to see that it hasn't already been added.
     *
     * @param menu The Menu object to add the item to, if it hasn't been added already.
     * @param id The int id of the item to be added to the ContextMenu.
     * @param message The int message / resource to be added to the ContextMenu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int message) {
        // The branches and the superclass can ask for the same id. The first entry is kept, so the
        // menu never shows it twice.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, message);
        }
    }

    /**
     * Handle the given MenuItem when a context menu item is selected.
     *
     * @param item The MenuItem that was selected.
     * @return <code>true</code> if the item was handled, otherwise <code>super.onContextItemSelected(item)</code>
     * is called to provide the handling code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_PLAY_AND_CACHE_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        // Each request gets its own code from RequestCodes. PendingIntents that
                        // differ only in extras would otherwise count as the same one and replace
                        // each other.
                        PendingIntent onComplete = Podcast34534.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, onComplete);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", onComplete);
                            startService(intent);
                        }
                        // This break is the only path from this case to the Play analytics event
                        // below. A missing playlist or item returns without logging.
                        break;
                    }
                }
                return true;
            }

            case CONTEXT_CACHE_NOT_PLAY_ID:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case CONTEXT_CANCEL_CACHE_ID:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case CONTEXT_STREAM_ID:
            case CONTEXT_PLAYER_DEFAULT_ID:
                // Play the selected item from the given playlist
                playTrack(item.getItemId() == CONTEXT_STREAM_ID ? PlayerType.STREAM : playMode);
                break;

            case CONTEXT_PAUSE_ID:
                pausePlayback();
                return true;

            case CONTEXT_STOP_ID:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_REWIND_ID:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case CONTEXT_DELETE_ID:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);

        }

        // Reached only from the play-and-cache, stream and default play items; every other case
        // returns earlier.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34534");
        return true;
    }

    /**
     * Play the track that is currently selected.
     *
     * @param playMode The PlayerType that decides whether a remote track is streamed or downloaded first.
     */
    private void playTrack(PlayerType playMode) {
        // Nothing happens without a playlist or with an index outside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {

                // Hand the playlist to the service before starting playback
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and asset items skip the cache and play directly. Other items that are
                // external or not remote start nothing here.
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {

                        if (cacheService != null) {

                            Intent intent;
                            int seekPosition;

                            // A downloaded file plays from the cache whatever the play mode. The
                            // status shows STREAMING only if the service is already streaming this
                            // same item.
                            if (cacheService.isDownloaded(audioItem.uri)) {
                                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                                // The seek bar position is passed to the service and also stored
                                // as the item's progress, so playback and later restores start at
                                // the same point.
                                seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(audioItem.uri, seekPosition);

                                if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    showCacheStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                }

                                startAndBind(intent);

                            } else {
                                if (playMode == PlayerType.STREAM) {
                                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                                    seekPosition = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                                    cacheService.setProgress(audioItem.uri, seekPosition);

                                    if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        showCacheStatus(CacheItem.CacheState.STREAMING);
                                    }

                                    startAndBind(intent);

                                } else if (canDownload(audioItem.uri)) {
                                    // In download mode the track is downloaded first, with the
                                    // current position stored. Nothing happens when canDownload
                                    // refuses because the item is queued, downloading, downloaded
                                    // or playing.
                                    String fromUri = audioItem.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int seekTo = getSeekPosition();
                                            cacheService.setProgress(audioItem.uri, seekTo);
                                            // A false result means no download started, so the
                                            // user is told rather than left waiting.
                                            if (!cacheService.download(fromUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    // Play the track directly
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * @return <code>true</code> if the given Uri represents the currently active track, otherwise <code>false</code>
     */
    private boolean isCurrentItem(String uri) {
        // Null and empty URIs never match. The empty string that getCurrentUri returns without a
        // track therefore matches nothing.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * @return The position that the seek bar is at. This is often used for storing a seek position before starting
     * to download a file.
     */
    private int getSeekPosition() {
        // Returns 0 when there is no seek bar view, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Set up the seek bar so that it shows the current player position.
     */
    private void setupSeekBar() {

        // Set up the seekbar touch support
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean trackActive = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && trackActive) {

                // The max is set before the progress because SeekBar clamps progress to the
                // current max. In the other order, a position past an old, shorter max would be
                // cut down.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                String time;

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    time = TimeFormatter.formatMillis(currentPosition);

                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTime(time);

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));

                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                // When this track is not the prepared, active one, the seek bar shows the position
                // stored in the cache instead.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int seekTo = cacheService.getProgress(item.uri);
                    String time;

                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        time = TimeFormatter.formatMillis(seekTo);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from code also reach this listener. The fromUser check
                    // keeps them from seeking the player or rewriting the stored progress.
                    if (fromUser && audioService != null) {

                        boolean trackActive = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;

                        // When another track is playing, dragging only records the position in the
                        // cache, so a later playback of this track starts from there.
                        if (trackActive) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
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

            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && trackActive);
        }
    }

    /**
     * Start up and bind to a service with the given Intent.
     *
     * @param intent The Intent to send to start and bind to the service waiting to handle the request.
     */
    private void startAndBind(Intent intent) {
        // The intent is always sent with startService so the service acts on it. A bind is
        // requested only when not yet connected. When already connected, onServiceConnected will
        // not fire again, so the seek bar is refreshed here instead.
        startService(intent);

        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            setupSeekBar();
        }
    }

    /**
     * Update the play and pause buttons to show the correct one depending on whether we are playing or paused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The whole button area toggles: while playing, a tap pauses; otherwise it plays.
        if (buttonsView != null) {
            // Set up the click listener depending on the actual state
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reset the seek bar back to 0.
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

    /**
     * Show the current time string in the currentTimeText TextView.
     *
     * @param time The String time, e.g. "1:20".
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Set the total time string, e.g. 5:48, to the totalTimeText TextView.
     *
     * @param time The String total time to be placed into the TextView.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Set the status message in the statusText TextView.
     *
     * @param message The String status message to be set on the TextView.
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
     * @return The String Uri of the current track (selected in the playlist).
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Returns an empty string rather than null when there is no playlist or no item at
            // trackIndex. The receivers reject empty URIs before comparing.
            return audioItem != null ? audioItem.uri : "";
        }

        return "";
    }

    /**
     * @return The CacheItem.CacheState of the given Uri, often the current Uri.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * @return The cache status of the given Uri, or the given default status if that status is NONE.
     */
    private CacheItem.CacheState statusOrDefault(String uri, CacheItem.CacheState defaultStatus) {
        // For example, an item the cache holds no state for (NONE) shows the given default, such
        // as PLAYING.
        CacheItem.CacheState status = cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;

        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    /**
     * Show or hide the "go to current track" menu item depending on whether we are showing
     * the track that is currently being played in the playlist.
     */
    private void updateGotoMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean going = gotoCurrentTrackItem.isVisible();
            boolean willGo = false;

            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (!(isCurrentTrack())) {
                    willGo = true;
                }
            }

            // Same change check as in updateMenuItems, so no invalidation happens when nothing
            // differs.
            if (going != willGo) {
                gotoCurrentTrackItem.setVisible(willGo);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * @return <code>true</code> if the audio service is connected and is on the shown track of the currently active playlist.
     */
    private boolean isCurrentTrackPlaying() {
        // Same as isPlaylistActive, plus the service being on the shown track. isCurrentTrack, by
        // contrast, only compares the playlist's own current index.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * @return <code>true</code> if the shown track is the current track of the playlist, otherwise <code>false</code>.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * @return <code>true</code> if the audio service's playlist and the current playlist are one and the same.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the download progress of the latest file.
     *
     * @param context  The android Context to use to get the resources from.
     * @param progress   The long number of bytes downloaded.
     * @param total The long number of bytes in total for the file being downloaded.
     */
    private void showDownloadProgress(Context context, long progress, long total) {
        // A total of 0 or less means the size is unknown, which is also the TOTAL_BYTES default.
        // Only the bytes received so far are shown, and the bar is left as it is.
        if (total > 0) {
            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

            int progressInt = TimeFormatter.toProgressUnits(progress);
            int totalInt = TimeFormatter.toProgressUnits(total);

            if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }

            if (downloadProgress != null) {

                // Set the maximum before the progress value to prevent progress > max errors.
                downloadProgress.setMax(totalInt);
                downloadProgress.setProgress(progressInt);

                // Only show the bar while the download is unfinished
                downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);

            }

        } else {
            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
        }
    }

    /**
     * Hide the download progress bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restore the stored play position of the given Uri from the cache.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(uri);

            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                setCurrentTime(TimeFormatter.formatMillis(seekTo));
            }
        }
    }

    /**
     * Show the given cache status in the status text; stopped and ready clear it.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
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
     * Pause the current playback track, if it is the one shown.
     */
    private void pausePlayback() {
        // Pause is sent only when the service is on the shown track of this playlist. The cache
        // state is set to PAUSED first so that status read from the cache agrees.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {

            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the seek bar and return it.
     *
     * @return The SeekBar used to seek through the playing track.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The Receiver used to update the activity's UI when broadcasts are received from the audio service.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receive the action sent via the Intent.
         *
         * @param context The Context that the intent was received in.
         * @param intent  The Intent that was received. Its action decides how the UI is updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // Only broadcasts from player type 2 about the shown track update the controls.
                // The shown track must be the playlist's current index and the same item. Any
                // other state change resets this screen to idle in the else branch.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update the play / pause buttons and the status
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();

                        showCacheStatus(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
                        updateGotoMenu();

                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheStatus(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));

                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            // Buffering is shown only for remote items that must be fetched;
                            // cached and local items skip it.
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                } else {
                    // Another track or player type took over, so the shown track is treated as not
                    // playing. Progress is zeroed, the play button is shown and blinking stops.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position changed
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");

                // Position updates for other files are ignored.
                if (isCurrentItem(fromUri)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, currentPosition);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // A change to the track already shown is ignored. Otherwise the screen follows the
                // service to the new track.
                if (newTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the audio service.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The receiver class that handles interactions with the AudioCacheService.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(actionName)) {
                // Make sure that it was either the main cache data or the episode cache data that was loaded
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    // Only the shared file and this podcast's file affect this screen.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast34534_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(actionName) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // A fresh download and a file already in the cache both end as DOWNLOADED for the
                // shown track.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {

                        // Keep the current play position with the downloaded state, if there is one
                        int seekTo = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

                        if (seekTo != -1) {
                            cacheService.setProgressAndState(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);

                        } else {
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(actionName)) {
                // Inform the user, and then reset the status back after a delay
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // reset the status text after delay
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);

                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);

                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentUri()));
                                    }

                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast34534_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A message from the service is preferred. Without one, the generic error
                    // label is shown.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));

                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(actionName)) {
                // The status of the cached item has changed to paused or playing etc.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {
                        // STATUS must likewise be the exact name of a CacheState constant, or
                        // valueOf throws.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The FileDownloaderReceiver that handles progress and other updates from the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(actionName)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                    showDownloadProgress(context, progress, total);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(actionName)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));

                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(actionName)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Set up the episode view and its player controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34534_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub before the view lookups below. NO_ID
            // leaves the inflated root with the id from its own layout.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the buttons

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

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the index of the podcast activity that this episode belongs to

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34534");
        }

        if (savedInstanceState != null) {
            // The saved index is restored so that onStart shows the same track again.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast34534_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        //Find the ad layout and load the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Let the volume keys change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyAccentColor(-1);
    }

    /**
     * Called when a new Intent has been delivered to this already running activity.
     *
     * @param intent The new Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {

            setIntent(intent);

            // The current playlist is kept when the manager has none. A missing TRACK_INDEX (-1)
            // leaves the shown track unchanged.
            Playlist newPlaylist = Podcast34534_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    /**
     * Show the details of the given track of the playlist and update the player UI for it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;

                // Format the date
                String dateStr = "";
                if (item.date != null && item.date.length() > 0) {

                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null) {
                        // Generate relative strings
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }

                view = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so the first of 12 items is passed as 1 and 12 to
                    // the x_of_y format.
                    String indexStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (view != null) {
                        view.setText(indexStr);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (view != null) {
                        view.setText(dateStr);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    view.setText(description != null ? description : getString(R.string.no_description));
                }

                // See if there is an artist to display
                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                view = (TextView) findViewById(R.id.artist_text);

                String artist = item.artist;

                if (artist.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(artist);
                        view.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                }

                updateCacheStatus(item.uri);
                CacheItem.CacheState cacheStatus = getCacheStatus(item.uri);
                // A download in progress keeps its bar, and the next PROGRESS broadcast updates
                // it.
                if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Item duration is in seconds, while the service and the stored progress
                        // use milliseconds; for example, 185 s gives a max of 185000. The int
                        // product overflows for durations above 2147483 s.
                        int duration = item.duration * 1000;
                        seekBar.setMax(duration);
                    }
                }

                // Restore the stored play position of this track
                resetProgress();
                restoreCachedProgress(item.uri);

                updateGotoMenu();
                updateMenuItems();

                // Sync the UI with the current state of the audio service
                syncWithService();

                getActivityTitleForAnalytics();
                // The event category carries the podcast activity's name, looked up by podcastId.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                        "Show Track", title);

            }
        }
    }

    /**
     * Synchronise the UI with the playback state of the audio service, if it is connected.
     */
    private void syncWithService() {
        // Without a bound service nothing is synced here. onServiceConnected sets up the seek bar
        // once the bind completes.
        if (audioService != null) {
            final boolean ourTrack = isCurrentTrackPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }

            // set status
            AudioService.PlaybackState status = audioService.getPlaybackState();

            // Show whether we are streaming or playing
            if (status == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();

                showCacheStatus(statusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));

            } else if (status == AudioService.PlaybackState.Paused) {
                startBlink();

                showCacheStatus(CacheItem.CacheState.PAUSED);

            } else if (status == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreCachedProgress(getCurrentUri());
                stopBlink();

                showCacheStatus(statusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));

            } else if (status == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Check to see if the download option can be shown.
     *
     * @return <code>true</code> if the given item can be downloaded, i.e. it is not queued, downloading, downloaded or playing; otherwise <code>false</code>.
     */
    private boolean canDownload(String fromUri) {
        boolean showDownload = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);

            showDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return showDownload;
    }

    /**
     * @return <code>true</code> if the given URI is currently downloading.
     */
    private boolean isDownloading(String fromUri) {
        boolean showCancelDownload = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);

            showCancelDownload = state == CacheItem.CacheState.DOWNLOADING;
        }
        return showCancelDownload;
    }

    /**
     * @return <code>true</code> if the given URI is queued or downloading.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean shown = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);

            shown = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return shown;
    }

    /**
     * Show or hide the download menu items depending on the status of the selected audio item,
     * and refresh the menu if anything changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {

            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadMenuItems = item != null && item.isRemote() && !cacheService.isDownloaded(uri);

            if (downloadItem != null) {

                boolean visible = downloadItem.isVisible();
                boolean canDownload = showDownloadMenuItems && canDownload(uri);

                // Visibility is compared first so the menu is invalidated only on a real change.
                // Every PROGRESS broadcast calls this method.
                if (visible != canDownload) {
                    downloadItem.setVisible(canDownload);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {

                boolean visible = cancelDownloadItem.isVisible();
                boolean canCancel = showDownloadMenuItems && isDownloading(uri);

                if (visible != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean canDelete = cacheService.isDownloaded(getCurrentUri());

                if (visible != canDelete) {
                    deleteItem.setVisible(canDelete);
                    changed = true;
                }
            }

        } else {

            // Force all the items to be hidden
            if (downloadItem != null && downloadItem.isVisible()) {
                changed = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                changed = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                changed = true;
                deleteItem.setVisible(false);
            }
        }

        // Refresh the menu if anything has changed
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Update the display of the current audio cache status.
     *
     * @param uri The String uri of the audio item whose cache status is shown.
     */
    private void updateCacheStatus(String uri) {

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(uri);

            showCacheStatus(state);
        }
    }

    /**
     * Apply the accent colour to the player controls and texts.
     *
     * @param accentedColor The int accent colour to be applied, or -1 to take it from the toolbar theme.
     */
    private void applyAccentColor(int accentedColor) {
        // -1 means no colour was given, so the contrast colour of the toolbar theme's primary
        // colour is used. As an ARGB int, -1 is opaque white, so white passed from
        // onToolbarSwatchReady also takes this path. Without a toolbar_theme attribute, the
        // previous accentColor stays.
        if (accentedColor == -1) {
            // No colour given, so derive it from the "toolbar_theme" attribute
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            accentColor = accentedColor;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if(text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if(text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Receive the toolbar colours and use them to theme the player controls and header.
     *
     * @param panelColor  The background colour, or -1 if there is none
     * @param titleColor  The colour to be used for the controls and texts
     */
    @Override
    protected void onToolbarSwatchReady(int panelColor, int titleColor) {
        // -1 means no panel colour. The backgrounds then keep their layout colours, while the
        // title colour is still applied.
        if(panelColor != -1) {
            toolbarColor = panelColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            // Update the header area widget if it is present
            LinearLayout headerRegion = (LinearLayout) findViewById(R.id.episode_header);
            if(headerRegion != null) {
                headerRegion.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(titleColor);
    }

    /**
     * Handle the back button being pressed, and finish() the activity.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /*
     * Save the shown track index.
     * @param outState The Bundle class that is used to save the Activity's UI state when saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same "Track" key in onCreate. -1 is saved when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restore the activity's saved state.
     *
     * @param savedInstanceState - If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34534_activity_title);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Show the current track, bind to the audio and cache services and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // The manager's current playlist is taken only when none is held yet, so a stopped and
            // restarted activity keeps its own.
            playlist = Podcast34534_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already shown or restored wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);

            } else {
                // Show the track from the given intent
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // set preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so that a bind still pending is not requested twice. onStop
        // clears them after unbinding, so the next onStart binds again.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // While still connected, only the cache files are reloaded.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the cache service to the foreground process level while this
            // activity is in the foreground.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);

        } else if (cacheServiceConnected && cacheService != null) {
            // Load the shared cache data and this podcast's cache data
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast34534_cache.dat");
        }

        // Set up the audio service status receiver - listen for state changes in the audio service (state_changed etc.)
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        // Receiver for file download progress and results
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        // Receiver for the audio cache events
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

        // Runs after showTrack so the seek bar reflects the shown track. onStop cleared the
        // seekBar reference, so it is looked up again here.
        setupSeekBar();
    }

    /**
     * Save the cache, unbind from the services and unregister the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves through the cache service reference before the unbind below sets it to null.
        // Moving this after the unbind would hand null to requestSaveCache.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear the cached view references

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Set the content view for this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
