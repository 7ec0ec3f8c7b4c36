/*
 * Shows one episode from a loaded playlist: its title, position in the list, date, description and
 * artist. It also drives playback, seeking, download, cancel and delete for that episode through a
 * bound AudioService and a bound AudioCacheService. onStart loads the playlist and track, binds
 * both services and registers three local broadcast receivers; onStop saves the cache, unbinds,
 * unregisters and clears those references, so the service and receiver fields are usable only
 * between the two calls and are null-checked throughout. Menu and button actions call the bound
 * services directly, or send equivalent intents through startService when the cache service is not
 * bound. Service connections and receivers feed state back into the seek bar, status text,
 * play/pause buttons, blinking time text and menu item visibility, with most handlers ignoring
 * broadcasts about files other than the displayed one.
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

public class Podcast12001_Episode extends MivorioActivity {
    /** Page ID */
    int pageId = -1;

    /**
     * Preference setting to determine whether share button is set
     */
    private static final boolean shareEnabled = true;
    /**
     * Preference setting to determine whether download button is enabled.
     */
    private static final boolean downloadEnabled = true;


    /**
     * Index of current track
     */
    private int trackIndex = -1;

    /**
     *  Current playlist
     */
    private Playlist playlist;


    /**
     * Set only in onCreateOptionsMenu and null until the options menu is first created, so every
     * method that toggles their visibility checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by the download progress handler and hideDownloadProgress; it stays null if
     * the layout has no view with that ID, and callers then skip it.
     */
    private ProgressBar downloadProgress;
    /**
     * Re-fetched on every updateSeekBar call and lazily by getSeekBar and resetProgress; onStop
     * sets it to null, which also stops a pending progressUpdater from reposting itself.
     */
    private SeekBar seekBar;
    /**
     * Each of these views is looked up on first use by its setter or by updateControlButtons and
     * then reused; statusText is cleared in onStop and found again on the next update.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsContainer;

    /**
     * Visibility that the next blink tick applies to the current-time text; each tick applies it
     * and then inverts it, so the text alternates between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Starting text and tint colour; applyToolbarColor replaces it with the toolbar theme colour
     * or with a palette swatch colour before the controls are tinted.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Changed only by onToolbarSwatchReady when a colour other than -1 arrives, and then painted
     * onto the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     *  Selected player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity, so its runnables run on the thread that created the activity; it
     * is used only to restore the status text some seconds after a delete.
     */
    private final Handler handler = new Handler();

    /** Flag to track whether service has been bound */
    private boolean serviceBindPending;
    /** Flag to track whether service is bound */
    private boolean audioServiceConnected;
    /** Instance of audio service */
    private AudioService audioService;
    /** Instance of service receiver */
    private AudioServiceReceiver audioServiceReceiver;
    /** Instance of FileDownloaderReceiver */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Flag to track whether cache service has been bound */
    private boolean cacheServiceBindPending;
    /** Flag to track whether cache service is bound */
    private boolean cacheServiceConnected;
    /** Instance of cache service */
    private AudioCacheService audioCacheService;
    /** Instance of cache service receiver */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items so that onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem can later flip
     * their visibility without searching the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int menuResource = R.menu.podcast_episode_options_menu;
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuResource, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Because shareEnabled is a compile-time constant, the branch taken here is fixed; when
        // enabled, share is pinned to the action bar with its own icon, and otherwise the entry is
        // removed from the menu.
        if (shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The result comes from the base class' three-argument overload, which receives the same
        // inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Builds the long-press menu registered on the play button, pause button and button container.
     * The entries depend on the cache state of the displayed file and on whether the audio service
     * is on this playlist and track. Without a bound cache service or a loaded playlist, only the
     * header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A null menu leaves nothing to fill, so the method ends before touching the header or any
        // item.
        if (menu == null) return;

        final String currentFile;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry below needs the cache service to query states, so the whole item list is
        // built only when it is bound and a playlist is loaded.
        if (audioCacheService != null && playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);

            // Evaluated once, so each check in the downloadable branch uses the same URI; it is
            // the empty string when trackIndex has no item.
            currentFile = getCurrentFile();

            // Determine whether this file is downloadable
            boolean isDownloadableFile = audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isDownloaded(currentFile);

            // Example: a remote episode with no cached copy takes this branch and may get
            // download, cancel, stream, pause and stop entries; a local, asset or already cached
            // file takes the else branch, which offers play instead.
            if (isDownloadableFile) {

                // isDownloadable rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a file in
                // state NONE or CANCELLED gets both the download-and-play entry and the plain
                // download entry.
                if (downloadEnabled && isDownloadable(currentFile)) {
                    // Download and play or play through menu items
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                // Cancel is offered for both the QUEUED and DOWNLOADING states, matching the rule
                // used in onPrepareOptionsMenu.
                if (isQueuedOrDownloading(currentFile)) {
                    // Cancel download menu item
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the cache already reports the file as streaming,
                // downloading, downloaded, playing or paused; for example, a QUEUED file can still
                // be streamed while it waits.
                boolean canBeStreamed = true;
                final CacheItem.CacheState state = getCacheState(currentFile);
                if (state == CacheItem.CacheState.STREAMING ||
                        state == CacheItem.CacheState.DOWNLOADING ||
                        state == CacheItem.CacheState.DOWNLOADED ||
                        state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.PAUSED) {
                    canBeStreamed = false;
                }
                if (canBeStreamed) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY_STREAM,
                            R.string.audio_context_menu_stream);
                }
                // See if track has already been started then offer pause button
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // Offer pause option
                    addMenuItem(menu, CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                // isCurrentTrackPlaying is true only when audioService is non-null, so the
                // isPlaying and isPaused calls that follow never run on a null service.
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Offer stop option
                    addMenuItem(menu, CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Non-downloadable file
                if (audioService == null) {
                    // No audioService...
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // This track is not playing, so offer play option
                        addMenuItem(menu, CONTEXT_MENU_PLAY_SELECTED,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    // Audio service exists
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // This track is not playing, so offer play option
                        addMenuItem(menu, CONTEXT_MENU_PLAY_SELECTED,
                                R.string.audio_context_menu_play);
                    }
                    // See if this track is already playing then offer pause button
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // Offer pause option
                        addMenuItem(menu, CONTEXT_MENU_PAUSE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop applies both to a playing track and to a paused one, while pause
                    // (above) needs the track to be playing.
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        // Offer stop option
                        addMenuItem(menu, CONTEXT_MENU_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // If position greater than 0 then offer option to move to start
            // of track
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only once the seek bar has moved past zero, whether from
                // playback, a drag or a restored bookmark.
                addMenuItem(menu, CONTEXT_MENU_RESET_POSITION,
                        R.string.audio_context_menu_rewind);
            }
            // Delete depends only on whether a cached copy exists, so it can appear in either
            // branch above, including for a remote file after its download finishes.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                // Add delete menu item
                addMenuItem(menu, CONTEXT_MENU_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Add a menu item if it doesn't already exist.
     *
     * @param menu Menu object
     * @param itemId Id for menu item
     * @param resourceId String resource ID
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        // Checking the ID first keeps a repeated request for the same entry from adding a
        // duplicate row to the menu.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    /**
     * Item IDs passed to addMenuItem and matched in onContextItemSelected; they must be distinct
     * from one another for the switch to tell the entries apart.
     */
    private static final int CONTEXT_MENU_PLAY_SELECTED = 15;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;

    /**
     * Cases that return directly skip the analytics event at the end. Only download-and-play with
     * a resolvable item, stream and play use break, so only they fall through to record a "Play"
     * event. Unknown IDs go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Compute request code for pending intent
                        final int requestCode = RequestCodes.next();
                        // Get a PendingIntent to play this track later
                        PendingIntent pendingIntent = Podcast12001.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);
                        // With the cache service bound, the download starts directly and carries
                        // the PendingIntent for later playback; otherwise the same request travels
                        // to AudioCacheService as a DOWNLOAD intent whose extras carry the URI,
                        // the AUTOPLAY flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // Request download from download manager
                            intent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            // Save name of file downloaded
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            // Save pending intent in case autoplay needed
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            // startService delivers the request even though no binding exists yet,
                            // so the download does not wait for the cache connection.
                            startService(intent);
                        }
                        // Leaves the switch and records the play event. When the playlist or item
                        // is missing, control reaches the return below instead, and nothing is
                        // recorded.
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                // Same two routes as download-and-play, but the direct call passes false, and the
                // fallback intent sets AUTOPLAY to false with no PendingIntent, so the file is
                // only cached.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Request download from download manager
                    intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    // Save name of file downloaded
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    // Indicate no need to play after download
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel download
                if (audioCacheService != null) {
                    // There is no intent fallback for cancel, so while the cache service is
                    // unbound this selection does nothing beyond closing the menu.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_MENU_PLAY_STREAM:
                // Forces streaming whatever the saved preference is; the play entry below uses the
                // default play mode read in onStart.
                startPlayback(PlayerType.STREAM);
                break;
            case CONTEXT_MENU_PLAY_SELECTED:
                startPlayback(playerType);
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause this file
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                // Stop is sent as a STOP intent to AudioService rather than called on the binding,
                // and only when the service holds this activity's playlist.
                if (isPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_RESET_POSITION:
                // Move back to start of track
                if (isPlaylistActive()) {
                    // Moves the player to zero, then clears the bookmark of the playlist's current
                    // item, which may differ from the displayed track when another episode is
                    // playing.
                    audioService.seekTo(0);
                    // Mark position
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    // Set seekBar to match
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE:
                // Delete file
                if (audioCacheService != null) {
                    // With the service bound, the cached file is deleted directly; otherwise a
                    // DELETE intent naming the URI asks AudioCacheService to drop the cache entry.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Deallocate cache entry
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the three break cases; the analytics title lookup runs, but its return
        // value is not used.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12001");
        return true;
    }

    /**
     * Runs before the options menu is shown or after an invalidation. Example for goto: the
     * service holds this playlist with current index 3 while index 5 is displayed, so the item
     * shows; if index 3 is displayed, or the service reports -1, it hides.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Show goto current item?
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackNo = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(
                        isPlaying
                                && currentTrackNo != -1
                                && currentTrackNo != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download shows for an uncached remote file that isDownloadable accepts, cancel shows
        // while it is queued or downloading, and delete shows once it is cached. All three hide
        // when downloads are disabled, the cache service is unbound or there is no playlist.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Determine whether this file is downloadable
            boolean isDownloadableFile = audioItem != null && audioItem.isRemote() &&
                    !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableFile && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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
     * Update download, cancel download and delete options menu items depending on
     * state of the caching service and the current track.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Determine whether this file is downloadable
            boolean isDownloadableFile = audioItem != null && audioItem.isRemote() &&
                    !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadItemVisible =
                        isDownloadableFile && isDownloadable(currentFile);
                if (visible != downloadItemVisible) {
                    downloadItem.setVisible(downloadItemVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancelItemVisible = isDownloadableFile && isDownloading(currentFile);
                if (visible != cancelItemVisible) {
                    cancelDownloadItem.setVisible(cancelItemVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean deleteItemVisible =
                        audioCacheService.isDownloaded(getCurrentFile());
                if (visible != deleteItemVisible) {
                    deleteItem.setVisible(deleteItemVisible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            // A single rebuild request covers any number of changed items, and the rebuild runs
            // onPrepareOptionsMenu again.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles the toolbar actions. Rewind, stop, download, cancel and delete repeat the
     * context-menu behaviour; share, goto-current-track and preferences exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Builds "title (artist, album, date) uri", dropping any missing part. Example:
                // artist A, no album and a parsable date give "Ep (A, <date>) uri". A date that
                // does not parse is dropped, so an item with only an unparsable date yields "Ep ()
                // uri"; with none of the three, the result is "Ep uri".
                String media = "";
                String message = getTitle().toString();

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String rss_date_utc = audioItem.date;
                        final boolean siArtist = artist != null && artist.length() > 0;
                        final boolean siAlbum = album != null && album.length() > 0;
                        final boolean siRssDateUtc = rss_date_utc != null && rss_date_utc.length() > 0;
                        if (siArtist || siAlbum || siRssDateUtc) {
                            media = title + " (";
                            if (siArtist) {
                                media += artist;
                                if (siAlbum) {
                                    media += ", " + album;
                                }
                                if (siRssDateUtc) {
                                    Date date = DateParser.parse(rss_date_utc);
                                    if (date != null) {
                                        media += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (siAlbum) {
                                media += album;
                                if (siRssDateUtc) {
                                    Date date = DateParser.parse(rss_date_utc);
                                    if (date != null) {
                                        media += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (siRssDateUtc) {
                                Date date = DateParser.parse(rss_date_utc);
                                if (date != null) {
                                    media += DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = media + ")";
                        }
                        media = title + " ";
                        media += audioItem.uri;
                    }

                    // With a playlist but no item at trackIndex, media is still empty here, so the
                    // shared text wraps an empty string instead of the activity title.
                    message = media;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is sent as plain text through the listening_to format string, with the
                // built message as its argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));

                startActivity(intent);
                return true;
            case R.id.rewind:
                // Move back to start of track
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Mark position
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    // Set seekBar to match
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop playback
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Request download from download manager
                    intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    // Save name of file downloaded
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    // Indicate no need to play after download
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // Delete file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Deallocate cache entry
                    intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the index the playlist itself reports as current. When that index is -1, or
            // there is no playlist, a long toast explains why instead.
            case R.id.goto_current_track:
                int trackNo;
                int messageId;
                int duration = Toast.LENGTH_LONG;
                if (playlist != null) {
                    trackNo = playlist.getCurrentIndex();
                    if (trackNo != -1) {
                        // Returns at once so no toast follows a successful jump; loadTrack ignores
                        // an index that has no item.
                        loadTrack(trackNo);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                CharSequence text = getString(messageId);
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
                return true;
            case R.id.preferences:
                final Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Always true for this screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and restores trackIndex. The playlist itself is
     * normally loaded in onStart, which runs after onCreate and loads the track once a playlist is
     * available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12001_activity_title);

        final ViewStub viewStub  = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout root keeps the ID set in its own layout instead of
            // taking a new ID from the stub.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play button, pause button and container are registered for context menus, so a long
        // press on any of them opens the menu built in onCreateContextMenu.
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
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }
        if (buttonsContainer != null) {
            registerForContextMenu(buttonsContainer);
        }

        // Check to see if page ID is set
        if (pageId == -1) {
            // Fetch page ID
            pageId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast12001");
        }

        // Check for track index
        if (savedInstanceState != null) {
            // The key is always written in onSaveInstanceState, so a restored instance gets back
            // the index it was showing, or -1 if none was loaded.
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
            // If trackIndex and playlist restored, load track
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get track index
            Intent intent = getIntent();
            if (intent != null) {
                // A missing TRACK_INDEX extra yields -1, and loadTrack then finds no item and
                // leaves the display unchanged.
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12001_PlaylistManager.getLoadedPlaylist();
                loadTrack(track);
            }
        }

        // Requests a banner ad into the content ad layout; onDelayedAdLoad repeats the same
        // request later.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // For this activity, use media volume control stream as default for hardware volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default text colour from toolbar theme
        applyToolbarColor(-1);
    }

    /**
     * Update controls whenever current track changes.
     * <p>Updates TextView views with details of track and clear cache, position and playback state.
     * Enables play, buffer and resume buttons.
     *
     * @param index Index of current track
     */
    private void loadTrack(int index) {
        // Adopts index only when the playlist has an item there, so an invalid index leaves
        // trackIndex and every view unchanged. It then fills the text views, status text, seek bar
        // and menu items for that item and syncs with the audio service. Cache-dependent steps do
        // nothing until the cache service is bound.
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                final String titleText = audioItem.title;
                final String description = audioItem.description;
                String dateText = "";
                final boolean siPubDate = audioItem.date != null
                        && audioItem.date.length() > 0;
                // A parsable publication date becomes a span relative to the current time with
                // minute resolution and abbreviated units; a date that fails to parse is shown as
                // the raw string.
                if (siPubDate) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence sa = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                                        | DateUtils.FORMAT_ABBREV_MONTH );
                        dateText = sa.toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }
                String artistText = audioItem.artist;

                // titleView
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(titleText);
                }
                // trackView
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // trackIndex is zero-based, so index 2 in a 10-item playlist passes 3 and 10 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String s = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(s);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                // dateView
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view instead of showing a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                // descriptionView
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description string, so the view
                    // never shows stale text from the previous track.
                    descriptionView.setText(description != null ?
                            description : getString(R.string.no_description));
                }

                // artistHeading
                final TextView artistHeading =
                        (TextView) findViewById(R.id.artist_heading);
                final View artistLine =
                        findViewById(R.id.artist_line);
                // artistText
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together, so the
                // heading never appears without a value.
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null){
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Update and show status text
                updateCacheStatus(audioItem.uri);

                // The download bar stays visible only while the new track is downloading;
                // otherwise any bar left from the previous track is hidden.
                final boolean isCurrentFileDownloading =
                        getCacheState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                if (!isCurrentFileDownloading) {
                    hideDownloadProgress();
                }

                // The max is set only for a positive duration; otherwise updateSeekBar sets it from
                // the service.
                if (audioItem.duration > 0) {
                    // The item duration is in seconds and the seek bar works in milliseconds; for
                    // example, 90 seconds sets a maximum of 90000, so positions reported by the
                    // service line up with the bar.
                    final String s = TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTimeText(s);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // The bar and time text are zeroed first, then overwritten by the cached bookmark
                // when one exists, so a track without a bookmark never shows the previous track's
                // position.
                resetProgress();
                restoreProgress(audioItem.uri);

                // Enable/Disable goto current track command as appropriate
                updateGotoTrackItem();
                // Enable/Disable current item download/delete commands as appropriate
                updateMenuItems();

                // Sync display with service
                syncWithService();

                // The event category names this activity by the entry that pageId indexes, and the
                // label is the track title.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, pageId) + ")",
                        "Show Track", titleText);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12001_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Used when an existing instance is brought forward with a new intent. setIntent makes later
     * getIntent calls return the new one. The current playlist is kept when the manager has none
     * loaded, and the displayed track changes only if TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist playlist = Podcast12001_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static final String STATE_TRACK_INDEX = "Track";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored after the base state so a recreated activity can resume on the same episode.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    /**
     * Runs in order: load the playlist and track, read the play-mode preference, bind the audio
     * service, start and bind the cache service, register the receivers, then refresh the seek
     * bar. The bindings are asynchronous, so the connection callbacks redo the service-dependent
     * steps that loadTrack skips here.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast12001_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int track;
            // A track already on screen takes priority over the intent, so returning to the
            // activity keeps the episode the user moved to.
            if (trackIndex != -1) {
                track = trackIndex;
                loadTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Get default playback preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindPending blocks a second bind while the first has not yet called back; onStop
        // clears both flags so the next start binds again.
        if (!audioServiceConnected && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The same player-type value 2 is written into the service's playerType and compared
            // in the broadcast and connection handlers.
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // queued downloads are not tied to this screen.
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Repeats what cacheServiceConnection does on connect, selecting the shared cache file
            // and loading this activity's cache file if it is not yet marked.
            if (cacheServiceConnected && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast12001_cache.dat");
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field back to null, which lets the next onStart register a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Does nothing until audioService is set; the audio connection callback calls it again
        // once the binding completes.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired. The cache is saved first, while the cache service
     * reference is still set, and the views cached in fields are cleared so later lookups find the
     * current layout.
     */
    @Override
    public void onStop() {
        super.onStop();

        // requestSaveCache receives the current reference, which may be null when the cache
        // service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // A completed or pending connection is unbound. Its pending flag is cleared with it so the
        // next onStart binds again.
        if (audioServiceConnected || serviceBindPending) {
            // Unbinding also covers a bind that has not yet connected; clearing the pending flag
            // lets the next onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheServiceBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear widget references
        statusText = null;
        // A progressUpdater still queued on the old bar sees null here and stops reposting itself.
        seekBar = null;
    }

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep running after the activity is destroyed.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Override default back button action to close activity
        finish();
        super.onBackPressed();
    }

    /**
     *  Handle seek bar movements
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                // Acts only on drags by the user; setProgress calls from the receivers and the
                // updater report fromUser as false, so they never loop back into the service. The
                // player seeks only when it holds this playlist on this track. The bookmark is
                // always updated, so dragging an idle episode to 65000 makes the next play start
                // there.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Set progress of service seek position
                        boolean isPlaying = isPlaylistActive();
                        // Move player position if isPlaying and this track is current one in playlist
                        if (isPlaying && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        // Update UI
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * When the binding delivers a live service, the seek bar is refreshed and the service's
     * playlist is reconciled with this activity's playlist. If the reference is null, connected
     * stays false while serviceBindPending remains true until onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            if (audioService == null) return;

            audioServiceConnected = true;

            // Set seekBar to match
            updateSeekBar();

            if (playlist != null) {
                Playlist polledPlaylist = audioService.getPlaylist();
                // An empty service is given this playlist and marked ready with player type 2, so
                // the next play request uses it.
                if (polledPlaylist == null || polledPlaylist.size() == 0) {
                    // Initial state
                    // Set service playlist to the one we want to use
                    audioService.setPlaylist(playlist);
                    // Ready to start playback
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(polledPlaylist)) {
                    // Playlist matches one already playing
                    // Use polled playlist
                    playlist = polledPlaylist;
                } else {
                    // When the service is on a different playlist, it is taken over only if that
                    // playlist is not preparing, playing or paused; otherwise the other playback
                    // continues and this screen stays idle.
                    AudioService.PlaybackState state = polledPlaylist.playbackState;
                    // Has playback started?
                    boolean isPlaybackStarted =
                            state == AudioService.PlaybackState.Preparing
                                    || state == AudioService.PlaybackState.Playing
                                    || state == AudioService.PlaybackState.Paused;
                    if (!isPlaybackStarted) {
                        // Set service playlist to the one we want to use
                        audioService.setPlaylist(playlist);
                        // Ready to start playback
                        audioService.playerType = 2;
                    }
                    // else playback is in progress with other playlist
                }

                // Rebuilds the options menu so the goto item reflects the playlist now on the
                // service.
                supportInvalidateOptionsMenu();

                // A paused service on this exact track and file starts the blinking time text as
                // soon as the screen connects.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        // See if file in current item
                        if (audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's non-empty, type-2
                // playlist, but only if that playlist names this class or its owner name is
                // contained in the class name. The service's current index is then displayed.
                Playlist polledPlaylist = audioService.getPlaylist();
                if (polledPlaylist != null && polledPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast12001_Episode.this.getClass().getName();
                    if (className.equals(polledPlaylist.activityClassName) ||
                            className.contains(polledPlaylist.ownerName)) {
                        playlist = polledPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBindPending is left as it is; onStop clears it along with the binding.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Marks the cache as connected, selects its cache files, then refreshes the displayed track's
     * status, bookmark and menu items. connected is set even when the dereferenced service is
     * null, so onStop still unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast12001_cache.dat");

                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null) {
                        // Update and show status text
                        updateCacheStatus(audioItem.uri);

                    /* Only restore progress from cache if the associated audioService
                     * is not playing this file in this playlist. */
                        boolean needToRestore = true;
                        // The bookmark is not restored when the service holds this playlist on
                        // this track, because the seek bar then follows the live playback
                        // position.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex) {
                            needToRestore = false;
                        }
                        if (needToRestore) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    // Enable/Disable current item download/delete commands as appropriate
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Update play, buffer and pause buttons depending on state of
     * playback, caching service and which is the current track.
     *
     * @param isStarted True if player is playing
     */
    private void updateControlButtons(boolean isStarted) {
        // isStarted true shows the pause button, hides play and makes a tap on the container
        // pause; false does the reverse, so exactly one of the two buttons is visible whenever
        // both are found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }

        if (buttonsContainer != null) {
            buttonsContainer.setOnClickListener(isStarted ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isStarted ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isStarted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handle incoming broadcast notifications.<br>
     * Update status text and play/pause/stop/buffer buttons when current audioService
     * exists and playing state changes, and seekbar when position changes and track has changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the controls in step with the audio service. A state change for anything other
         * than this screen's playlist-current track resets the screen to idle. Position changes
         * for the displayed file move the bar and bookmark, a track change loads the new track,
         * and errors show the error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra(
                        "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // Only update if play/pause/stop button for the current list item
                if (playerType != 2
                        || playlist == null
                        || currentAudioItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !currentAudioItem.isSameAs(playlist.getCurrentItem())
                        ) {
                    // Ensure seek bar set to 0
                    resetProgress();
                    // Ensure play button visible
                    updateControlButtons(false);
                    // Ensure blinker not visible
                    stopBlink();
                    return;
                }

                // The state extra is converted to the enum by name, and the pause button is shown
                // only for Playing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(currentState);
                // If Playing, show pause button and update seekbar
                updateControlButtons(state == AudioService.PlaybackState.Playing);

                CacheItem.CacheState cacheState = null;

                if( state == AudioService.PlaybackState.Playing )
                {
                    updateSeekBar();
                    stopBlink();
                    // Keeps a more specific cache state when one exists; for example, a DOWNLOADED
                    // file stays DOWNLOADED, while a file the cache does not know about shows
                    // PLAYING.
                    cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                } else if( state == AudioService.PlaybackState.Paused ) {
                    startBlink();
                    cacheState = CacheItem.CacheState.PAUSED;
                } else if( state == AudioService.PlaybackState.Stopped ) {
                    resetProgress();
                    stopBlink();
                    cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                } else if( state == AudioService.PlaybackState.Preparing ) {
                    // Preparing returns early after the optional buffering message, so the status
                    // text and goto item below are left unchanged in that state.
                    stopBlink();
                    // this statusText is to show whether we're buffering
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Buffering is shown only for a remote file without a cached copy,
                            // since a cached file plays from local storage.
                            if (audioItem.isRemote() &&
                                    (audioCacheService == null
                                            || !audioCacheService.isDownloaded(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }

                if (cacheState != null) {
                    updateStatusText(cacheState);
                }

                // Only a playing state refreshes the goto item, because playback may have moved to
                // this track from elsewhere.
                if (AudioService.PlaybackState.valueOf(currentState) == AudioService.PlaybackState.Playing) {
                    // Track may have been updated from elsewhere... handle accordingly
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files are ignored, and the bookmark is saved as playback
                // advances.
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // Seek position has changed
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFile, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't do anything here
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Load track if different
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field; the new track is loaded only when it
                // differs from the displayed one and the service holds this playlist.
                if (trackIndex != Podcast12001_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handle incoming broadcast notifications.<br>
     * Update downloading status text and download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives progress, cancel and error broadcasts from the downloader, ignoring any whose
         * FROM_URI is empty or names another file. Each handled broadcast ends by refreshing the
         * menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                // Download is in progress
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;

                final long progress = intent.getLongExtra(
                        "com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra(
                        "com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                // With a known total, the status shows bytes of total and the bar's max and
                // progress both pass through TimeFormatter.toProgressUnits; once p reaches t, the
                // bar hides.
                if (total > 0) {
                    setStatusText(TimeFormatter.formatProgress(
                            context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                    int p = TimeFormatter.toProgressUnits(progress);
                    int t = TimeFormatter.toProgressUnits(total);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(t);
                        downloadProgress.setProgress(p);
                        boolean progressVisible = p < t;
                        downloadProgress.setVisibility(
                                progressVisible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Without a total size, only the byte count downloaded so far can be shown,
                    // and the bar is left as it is.
                    setStatusText(TimeFormatter.formatBytes(
                            context, progress,
                            context.getString(R.string.downloading_x_bytesize)));
                }

                // Enable/disable download and cancel items as appropriate
                updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;

                // A cancelled download clears the bar and shows the cancelled status.
                updateStatusText(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();

                // Enable/disable download and cancel items as appropriate
                updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;
                // A non-empty error message from the downloader is shown through the error_message
                // format; otherwise the generic ERROR description appears.
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    CharSequence charSequence = context.getString(R.string.error_message, message);
                    setStatusText(charSequence.toString());
                } else {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
                hideDownloadProgress();

                // Enable/disable download and cancel items as appropriate
                updateMenuItems();
            }
        }
    }

    /**
     * Handle incoming broadcast notifications of cache file loading and download completion.<br>
     * Update menu items and marked position in audio cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache events. LOADED refreshes the menus for either of the two cache files this
         * screen loads. The others are ignored unless they name the displayed file, and they then
         * update the progress bar, status text, cache state and menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action) )
            {
                final String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if( filename != null
                        && (filename.equals("audio_cache.dat")
                         || filename.equals("Podcast12001_cache.dat")) )
                    // Update menu items
                    updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
                // File being downloaded
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) )
                    // Update menu items
                    updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // File has been downloaded and cached
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");

                // Broadcasts for other files return early, so the bar and status of the displayed
                // episode are not disturbed.
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;

                // Hide the download progress bar
                hideDownloadProgress();

                // Update menu items
                updateMenuItems();

                // Both DOWNLOADED and ALREADY_IN_CACHE set the downloaded status.
                updateStatusText(CacheItem.CacheState.DOWNLOADED);

                if (audioCacheService != null && playlist != null) {
                    // Has file played on audioService?
                    int progressPosition = -1;
                    // The position is read from the service only while it holds this playlist on
                    // this track; otherwise -1 means only the state is stored, and any saved
                    // bookmark is kept.
                    if (isCurrentTrackPlaying()) {
                        progressPosition = audioService.getPosition();
                    }

                    if (progressPosition != -1) {
                        // audioService has played this file, so save state and progress
                        audioCacheService.setProgressAndState(
                                fromUri,
                                progressPosition,
                                CacheItem.CacheState.DOWNLOADED
                        );
                    } else {
                        // audioService hasn't played this file yet, so set state only
                        audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) ) {
                    // Only relevant for current file
                    return;
                }

                // Shows the deleted status for 4500 ms, then restores a status from the service's
                // playing or paused state, or otherwise from the cache state for whatever file is
                // displayed at that moment.
                setStatusText(context.getString(R.string.status_deleted));
                if (handler != null) {
                    // Post runnable to restore status text after delay
                    // (Handler runnables are processed on UI thread)
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            },
                            4500);
                }

                // The toast appears at once, alongside the temporary deleted status.
                Toast toast = Toast.makeText(Podcast12001_Episode.this,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                toast.show();
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile())) {
                    // Only relevant for current file
                    return;
                }

                // A cache-side cancel shows the cancelled status and refreshes the menus, but
                // leaves the download bar as it is.
                updateStatusText(CacheItem.CacheState.CANCELLED);
                // Update menu items
                updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;

                // Same message handling as the downloader's error, but the download bar is left as
                // it is.
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    CharSequence charSequence = context.getString(R.string.error_message, message);
                    setStatusText(charSequence.toString());
                } else {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }

                // Update menu items
                updateMenuItems();
            } else if( "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                // Status changes name the file in the FILE extra instead of FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if( fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()) )
                    // Only relevant for current file
                    return;

                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                if( status != null ) {
                    // The status string is converted to the enum by name before the status text
                    // and menus are updated.
                    CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                    updateStatusText(state);
                    // Update menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     *  Start playback of current track.
     *
     *  @param playerType Selected player type
     */
    private void startPlayback(PlayerType playerType) {
        // Chooses how to play the displayed track: local and asset files always use AudioService;
        // remote non-live files play from cache, stream, or download with autoplay. A remote file
        // that is not cached, not in stream mode and rejected by isDownloadable gets no action,
        // and neither does a live stream.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // Invalid playlist or track index
            return;
        }

        Intent intent;

        // The service receives this playlist and is set active before the PLAY intent goes out, so
        // it starts the intent's TRACK_INDEX from this list.
        if (audioService != null) {
            // Set service playlist to the one we want to use
            audioService.setPlaylist(playlist);
            // Set flag to action when able
            audioService.playerType = 2;
            // Set the audio service to play when prepared
            audioService.setActive(true);
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            // Invalid audio item
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // File is available on the device, so play using audio service
            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // The seek bar position, which may come from a restored bookmark or a drag, becomes
            // the SEEK_TO start point.
            final int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);

            // Set progress in case audioService service is slow
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, progress);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            startAndBindService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            // Every remote choice needs the cache service to check or start downloads; without it,
            // only a toast is shown.
            if (audioCacheService == null) {
                // Audio cache not available... can't do anything
                Toast toast = Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG);
                toast.show();
            } else if (audioCacheService.isDownloaded(audioItem.uri)) {
                // File is in local cache, so play using audio service
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                final int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);

                // Set progress in case audioService service is slow
                audioCacheService.setProgress(audioItem.uri, progress);

                // The status shows streaming only when the service's current item is this file and
                // is streaming; otherwise the cached copy is reported as playing.
                updateStatusText(audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                startAndBindService(intent);
            } else if (playerType == PlayerType.STREAM) {
                // Streaming mode selected
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                final int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);

                // Set progress in case audioService service is slow
                audioCacheService.setProgress(audioItem.uri, progress);

                // Mirror of the cached case: the status reads PLAYING only if the service is
                // already playing this file locally, otherwise STREAMING.
                updateStatusText(audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                startAndBindService(intent);
            } else if (isDownloadable(audioItem.uri)) {
                // Download mode selected
                String fromUri = audioItem.uri;
                // An empty URI skips the download entirely, and a missing external storage shows a
                // toast.
                if (fromUri != null && fromUri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        int progress = getSeekPosition();
                        audioCacheService.setProgress(audioItem.uri, progress);

                        // Start download with autoplay set
                        boolean ok = audioCacheService.download(fromUri, true /* autoplay */ );
                        // A false result from download is reported with a toast; the bookmark was
                        // already saved above, so autoplay can resume from it.
                        if (!ok) {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG);
                            toast.show();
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

    /**
     * Start the audio service with the given intent and bind to it if not bound.
     *
     * @param intent Intent for audio service
     */
    private void startAndBindService(Intent intent) {
        // When the audio service is not bound, binding is started and the seek bar refresh is left
        // to the connection callback; when it is bound, the bar is refreshed at once.
        startService(intent);
        if (!audioServiceConnected) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     *  Pause playback of current track.
     */
    private void pausePlayback() {
        // Pauses only when the service holds this playlist on this track. PAUSED is recorded in
        // the cache before the PAUSE intent is sent, so the status survives even if the service is
        // slow to respond.
        boolean isPlaying = isPlaylistActive();
        if (isPlaying && audioService.currentTrackIndex == trackIndex) {
            // Remember state in cache of this file
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            // Pause player now
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * and the receivers' URI checks reject empty names, so such broadcasts never match.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Cached after the first lookup and reset to null in onStop; callers that read seekBar
     * directly rely on this call having set it first.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Restore progress of this file from audio cache
     *
     * @param fromUri URI from which file is downloaded
     */
    private void restoreProgress(String fromUri) {
        // Bookmarks of zero or below leave the bar untouched, so a fresh episode keeps the zero
        // set by resetProgress.
        if (audioCacheService != null ) {
            // Set progress from cache
            final int progress = audioCacheService.getProgress(fromUri);
            if( progress > 0 && getSeekBar() != null ) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Update playing status.
     *
     * @param fromUri URI of file
     */
    private void updateCacheStatus(String fromUri) {
        // Without a bound cache service the status text is left as it is.
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getState(fromUri));
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * A null or empty name never matches, even when getCurrentFile also returns the empty string.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0
                && filename.equals(getCurrentFile());
    }

    /**
     * NONE stands in for any state while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String filename) {
        return audioCacheService != null
                ? audioCacheService.getState(filename)
                    : CacheItem.CacheState.NONE;
    }

    /**
     * NONE, including when the cache is unbound, falls back to the given state; for example, an
     * unknown file with fallback STOPPED yields STOPPED, which updateStatusText shows as blank.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getState(filename)
                : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : fallbackState;
    }

    /**
     * Check whether file can be queued for download.
     *
     * @param filename URI of file
     * @return True if not already queued, downloading, downloaded or playing
     */
    private boolean isDownloadable(String filename) {
        // False while the cache service is unbound; otherwise every state outside the four listed,
        // such as STREAMING, PAUSED or CANCELLED, counts as downloadable.
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(filename);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED file returns false here.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for both waiting and active downloads; false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(filename);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's current track index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service holds this playlist with its current track index on the displayed
     * track, in any playback state, including paused or stopped; callers add isPlaying or isPaused
     * checks when they need them.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Hide download progress bar.
     */
    private void hideDownloadProgress() {
        // Looks the bar up on first use, the same way the progress handler does.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Set status text from cache state.
     *
     * @param state Cache state
     */
    private void updateStatusText(CacheItem.CacheState state) {
        // STOPPED and READY clear the text, so an idle track shows no status line; every other
        // state shows its own description.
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
     * Set download status text.
     *
     * @param text Download status text
     */
    private void setStatusText(String text) {
        // Used for free text such as byte progress and error messages, which have no matching
        // cache state.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Synchronise display with service properties
     */
    private void syncWithService() {

        // Brings the buttons, blinking, seek bar and status into line with the service's current
        // state; it does nothing while unbound.
        if (audioService == null) return;

        // The pause button shows only when the service plays this very track; for any other track,
        // blinking stops and the rest is skipped.
        final boolean ourTrack = isCurrentTrackPlaying();
        updateControlButtons(audioService.isPlaying() && ourTrack);
        if (!ourTrack) {
            stopBlink();
            return;
        }

        AudioService.PlaybackState state =
                audioService.getPlaybackState();
        CacheItem.CacheState commonState;

        if( state == AudioService.PlaybackState.Playing )
        {
            // Sync seekBar with audioService
            updateSeekBar();
            stopBlink();
            // Set status text
            commonState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            updateStatusText(commonState);
        } else if( state == AudioService.PlaybackState.Paused ) {
            startBlink();
            commonState = CacheItem.CacheState.PAUSED;
            updateStatusText(commonState);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped playback zeroes the bar and then puts back any saved bookmark, so the next
            // play resumes from it.
            resetProgress();
            restoreProgress(getCurrentFile());
            stopBlink();
            commonState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            updateStatusText(commonState);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing changes the status only to show buffering for an uncached remote file.
            stopBlink();
            // Show whether we're buffering
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() &&
                        (audioCacheService == null
                                || !audioCacheService.isDownloaded(audioItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Set current time text.
     *
     * @param text Current time text
     */
    private void setCurrentTimeText(String text) {
        // Looked up on first use; the blink timer and stopBlink reach the view only after this or
        // another setter has set it.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Reset seekbar and current time to start position
     */
    private void resetProgress() {
        // Always writes "0:00" to the time text, even when no seek bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update and show seekbar
     */
    private void updateSeekBar() {
        // Always re-fetches the view and gives up while either the view or the audio service is
        // missing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        // Is this the current track?
        boolean isPlaying = isPlaylistActive();
        // If so, is it the current track in the playlist?
        boolean isCurrent = isPlaying && audioService.currentTrackIndex == trackIndex;

        // When the service is active on this playlist's track, the bar follows the live position
        // and duration in milliseconds; otherwise it shows the cached bookmark, or zero when there
        // is none.
        if (audioService.isActive() && isCurrent) {
            // URI has been set

            // Initialise seekbar
            seekBar.setMax(audioService.getDuration());

            // Get current position
            int position = audioService.getPosition();

            // Update seek bar
            String time;
            if (position > 0) {
                seekBar.setProgress(position);
                time = TimeFormatter.formatMillis(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            // A duration of zero or less shows "0:00" as the total instead of a formatted time.
            int duration = audioService.getDuration();
            if( duration > 0 )
                setTotalTimeText(TimeFormatter.formatMillis(duration));
            else
                setTotalTimeText("0:00");

            // Start monitoring progress of this audioService
            if (audioService.isPlaying()) {
                // The once-a-second updater is started only while the service is actually playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Get current audio item
            final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                // Get position from saved bookmarks
                int position = audioCacheService.getProgress(audioItem.uri);
                // Update seek bar
                String time;
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
            } else {
                // Without the cache service or an item, only the progress is zeroed; the maximum
                // set by loadTrack stays.
                seekBar.setProgress(0);
            }
        }

        // Set the on change listener for the seekBar
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Check whether playing... if so, show pause button
        updateControlButtons(audioService.isPlaying() && isCurrent);
    }

    /**
     * Set total time text.
     *
     * @param text Total time text
     */
    private void setTotalTimeText(String text) {
        // Looked up on first use and then reused.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Polls the service once a second while it plays and the bar exists. While paused, a call
     * updates the bar but does not repost, and the chain also ends once seekBar is cleared or the
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            // Update seekbar
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Is this the current track?
                boolean isPlaying = isPlaylistActive();
                // If so, is it the current track in the playlist?
                boolean isCurrent = isPlaying && audioService.currentTrackIndex == trackIndex;

                if (isCurrent) {
                    // Get current position
                    int position = audioService.getPosition();

                    // Update seek bar
                    String time;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                }

                if (audioService.isPlaying()) {
                    // Repost to check update after next second boundary
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     *  Handle play button clicks
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Starts playback in the preferred mode from onStart, then records a "Play" analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12001");
        }
    }

    /**
     *  Handle pause button clicks
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Delegates to pausePlayback, which does nothing unless the service plays this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Check whether playlist is active on audioService
     *
     * @return True if active
     */
    private boolean isPlaylistActive() {
        // True when the service is bound and holds a playlist that isSamePlaylist accepts,
        // whichever track or state it is in.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Enable goto current item menu item if another track is current
     */
    private void updateGotoTrackItem() {
        // Shows goto only when the service holds this playlist and its current index differs from
        // the displayed one. The menu is rebuilt only when visibility actually changes.
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean gotoVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            // Update visibility only if it has changed
            if (visible != gotoVisible) {
                gotoCurrentItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Each tick of the timer applies blinkVisible to the time text and then inverts it; ticks do
     * nothing until the text view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Used while playback is paused.
     */
    private void startBlink() {
        if (blinker != null) blinker.start();
    }
    /**
     * Stops the timer and forces the text visible, so it cannot stay hidden after a blink ends;
     * when the view was never found, the timer is left running.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always false for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // -1 means no toolbar colour, so the backgrounds keep their current colour; the swatch
        // colour is still passed on, and applyToolbarColor treats -1 there as use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
    }

    private void applyToolbarColor(int swatchColor) {
        // -1 picks the toolbar theme's text colour; a theme attribute that resolves to 0 leaves
        // the previous textColor in place.
        if (swatchColor == -1) {
            // Default to text colour of the toolbar theme if no swatch colour given
            int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                // Get text color from toolbar theme
                this.textColor = ThemeUtils.extractColor(
                        ThemeUtils.resolveTheme(this, textTheme)
                );
            }
        } else {
            this.textColor = swatchColor;
        }

        // SRC_IN tints the button icons to textColor while keeping their shapes, so the icons
        // match the time, status, total, track and date texts coloured below.
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the layout that holds the views this activity looks up by ID.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
