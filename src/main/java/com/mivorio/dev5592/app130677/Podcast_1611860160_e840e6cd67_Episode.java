/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel a download or delete the cached file. In onStart the activity binds to the
 * audio service and the audio cache service and registers three local broadcast receivers; onStop
 * undoes all of this. loadTrack fills the header views for a track index, then brings the seek
 * bar, menu items and status line in line with what the bound services report. The fields
 * playlist, trackIndex, audioService and cacheService are shared by every handler, and any of them
 * may be null or -1, so nearly every method checks them first. Playback is requested by starting
 * AudioService with action intents, while cache work goes through the bound cache service when one
 * is present and through service intents otherwise.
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

// Detail screen for a single podcast episode with playback and download controls
public class Podcast_1611860160_e840e6cd67_Episode extends MivorioActivity {
    /**
     * One checker is shared by every instance of this screen, and isParentReachable is its only
     * user.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Adds a context-menu entry only when its id is not already in the menu, so each id appears at
     * most once however many branches of onCreateContextMenu ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resString) {
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, resString);
    }

    /**
     * The playlist shown on this screen. onStart or onNewIntent takes it from the playlist
     * manager's getCurrentPlaylist, and the audio connection swaps in the service's own instance
     * when both describe the same playlist. It stays null until then, and every use checks it.
     */
    private Playlist playlist;
    private TextView statusView;
    private TextView timeCurrentView;
    /**
     * Flipped by the blink timer on each tick. The tick first applies the current value (true
     * shows the time, false hides it) and then inverts it, so the current-time view alternates
     * between visible and invisible.
     */
    private boolean timeBlinkVisible;
    private SeekBar seekBar;
    /**
     * The four cached menu items are filled by onCreateOptionsMenu. Until the menu exists they are
     * null, and the visibility updaters skip them.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private ProgressBar downloadProgressBar;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;

    /**
     * Looks the seek bar up lazily. onStop clears the field, so the first call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Caches the current-time view on first use. If the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTime(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private TextView timeTotalView;

    private void setTotalTime(String s) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(s);
    }

    /**
     * The go-to-current-track item should show only when all of these hold: a service is bound, a
     * track is loaded, the service holds this playlist, and the track on screen is not the
     * playlist's current one. The menu is invalidated only when visibility actually flips, which
     * avoids needless menu rebuilds.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = false;
            if (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack())
                shouldBeVisible = true;
            if (isVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lets the cache's state for the URL win over a playback default. For example, if the cache
     * reports DOWNLOADED while playback is Playing, DOWNLOADED is shown rather than PLAYING. A
     * NONE from the cache, or no bound cache, falls back to the given state.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState state) {
        CacheItem.CacheState cacheStatus = getCacheStatus(url);
        if (cacheStatus != CacheItem.CacheState.NONE)
            return cacheStatus;
        return state;
    }

    /**
     * Returns NONE while the cache service is not bound, so callers treat an unbound cache the
     * same as an unknown URL.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (cacheService != null)
            return cacheService.getState(url);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items from the cache state of
     * the shown track. A single flag gathers every change so the menu is invalidated once at the
     * end. Unlike onPrepareOptionsMenu, this ignores downloadEnabled and shows the cancel item
     * only for DOWNLOADING.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel only apply to a remote item that is not yet downloaded. Local,
            // asset or cached items leave both hidden.
            boolean enabled = item != null && item.isRemote() && !cacheService.isDownloaded(url);
            boolean visible;
            if (downloadMenuItem != null) {
                visible = downloadMenuItem.isVisible();
                boolean shouldBeVisible = enabled && canDownload(url);
                if (visible != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                visible = cancelDownloadMenuItem.isVisible();
                // Cancel is offered here only while the state is DOWNLOADING. A URL that is only
                // QUEUED keeps it hidden until the next onPrepareOptionsMenu, which also counts
                // QUEUED.
                boolean shouldBeVisible = enabled && isDownloading(url);
                if (visible != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                visible = deleteMenuItem.isVisible();
                // Delete depends only on a downloaded copy existing, whatever the item's remote
                // flag.
                boolean shouldBeVisible = cacheService.isDownloaded(getCurrentFileUrl());
                if (visible != shouldBeVisible) {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            // With no cache service or no playlist there is nothing to download or delete, so
            // every visible item is hidden.
            boolean visible;
            if (downloadMenuItem != null) {
                visible = downloadMenuItem.isVisible();
                if (visible) {
                    downloadMenuItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                visible = cancelDownloadMenuItem.isVisible();
                if (visible) {
                    cancelDownloadMenuItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                visible = deleteMenuItem.isVisible();
                if (visible) {
                    deleteMenuItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Returns false when the URL is already queued, downloading, downloaded or playing from the
     * cache. Every other state, including NONE, ERROR and CANCELLED, allows a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getState(url);
        return cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Item ids for the context menu that opens on the play, pause and buttons views.
     * onContextItemSelected matches on these ids, so they must stay distinct from one another.
     */
    private static final int CM_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_AUDIO_DOWNLOAD = 12;
    private static final int CM_AUDIO_STOP_DOWNLOAD = 13;
    private static final int CM_AUDIO_STREAM = 14;
    private static final int CM_AUDIO_PLAY = 15;
    private static final int CM_AUDIO_PAUSE = 16;
    private static final int CM_AUDIO_STOP = 17;
    private static final int CM_AUDIO_REWIND = 18;
    private static final int CM_AUDIO_DELETE = 19;

    /**
     * A static switch shared by all instances. It gates the download entries in the context menu
     * and the download group in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Rebuilds the context menu from the current cache and playback state each time it opens. With
     * no bound cache service or no playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote episode without a downloaded copy. The entries offered
            // here are download, cancel, stream, pause and stop.
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl())) {
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, CM_AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CM_AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItem(menu, CM_AUDIO_STOP_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                // Streaming is offered unless the URL is already streaming, downloading,
                // downloaded, playing or paused. A QUEUED download still allows streaming
                // meanwhile.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getState(getCurrentFileUrl());
                    canStream = cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING &&
                            cacheState != CacheItem.CacheState.PAUSED;
                }
                if (canStream)
                    addMenuItem(menu, CM_AUDIO_STREAM, R.string.audio_context_menu_stream);
                // Pause and stop need the service to be on this exact track. isCurrentPlaying only
                // checks the playlist and index, so it is paired with the service's isPlaying and
                // isPaused.
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, CM_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CM_AUDIO_STOP, R.string.audio_context_menu_stop);
            } else {
                if (audioService == null) {
                    if (!(isCurrentPlaying() && audioService.isPlaying()))
                        addMenuItem(menu, CM_AUDIO_PLAY, R.string.audio_context_menu_play);
                } else {
                    // For a local, asset or already downloaded episode, play is offered unless
                    // this track is the one currently playing. Pause and stop then follow the same
                    // rules as for remote items.
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, CM_AUDIO_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentPlaying() && audioService.isPlaying())
                        addMenuItem(menu, CM_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, CM_AUDIO_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the seek bar is past zero. This reads the field directly,
            // so after onStop cleared it no rewind entry appears until the bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, CM_AUDIO_REWIND, R.string.audio_context_menu_rewind);
            if (cacheService.isDownloaded(getCurrentFileUrl()))
                addMenuItem(menu, CM_AUDIO_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Each handled id returns true so the base class does not process it again. Unknown ids fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download-and-play builds a PendingIntent that will play this track once the file is
            // cached. The pending intent goes to the bound cache service, or, with none bound,
            // into a DOWNLOAD intent that starts AudioCacheService with the autoplay extras.
            case CM_AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, another pending play intent created for a different track.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1611860160_e840e6cd67.pendingPlayIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Its return value is discarded. The analytics call below passes fixed
                        // strings.
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611860160_e840e6cd67");
                    }
                }
                return true;
            // Plain download, without autoplay. It goes to the bound cache service when there is
            // one, otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache service.
            case CM_AUDIO_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CM_AUDIO_STOP_DOWNLOAD:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case CM_AUDIO_STREAM:
                // Stream always uses PlayerType.STREAM, whatever play mode is set in the
                // preferences.
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611860160_e840e6cd67");
                return true;
            case CM_AUDIO_PLAY:
                // Play uses playerType, which onStart reads from the default play-mode preference.
                // For a remote item that is not cached, this decides between streaming and
                // downloading first.
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611860160_e840e6cd67");
                return true;
            case CM_AUDIO_PAUSE:
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            case CM_AUDIO_STOP:
                // Stop is sent as an intent to AudioService, and only when the bound service holds
                // this playlist.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CM_AUDIO_REWIND:
                // Seeks the service to zero and resets the saved progress of the playlist's
                // current item. The on-screen bar is reset only when that item is also the shown
                // track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    // getSeekBar re-fetches the view if onStop cleared it, so the field read next
                    // is set whenever the view exists.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Removes the cached copy, directly through the bound cache service or through a
            // DELETE intent. The DELETED broadcast then updates the status line and menu.
            case CM_AUDIO_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateGoToTrackItem,
     * updateMenuItems and onPrepareOptionsMenu toggle. It then hands the inflater and menu to the
     * base class overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Pins share to the action bar with its share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs before each display of the options menu. The go-to item shows only when the service
     * holds the same playlist, the playlist has a current index, and that index differs from the
     * shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = true;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                    visible = false;
                else if (playlist.getCurrentIndex() == -1)
                    visible = false;
                else if (playlist.getCurrentIndex() == trackIndex)
                    visible = false;
                goToCurrentTrackItem.setVisible(visible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download entries require downloadEnabled as well as a bound cache and a playlist. Here
        // cancel is shown for QUEUED as well as DOWNLOADING.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enabled = item != null && item.isRemote() && !cacheService.isDownloaded(url);
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(enabled && canDownload(url));
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(enabled && isQueuedOrDownloading(url));
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(cacheService.isDownloaded(getCurrentFileUrl()));
        } else {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The options menu actions mirror several context-menu actions: rewind, delete, download,
     * cancel and stop. Preferences, share and go-to-current-track are found only in this menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Share text starts as the screen title. With a playlist it becomes "title (artist,
            // album, date) uri", where only the parts present appear, joined by ", ". If the
            // playlist has no item at trackIndex, the text becomes the empty string.
            case R.id.share:
                String text = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String description = current.title;
                        boolean hasArtist = current.artist != null && current.artist.length() > 0;
                        boolean hasAlbum = current.album != null && current.album.length() > 0;
                        boolean hasDate = current.date != null && current.date.length() > 0;
                        // Example: title "Ep 3" with artist "Ann", no album and a parsable date
                        // gives "Ep 3 (Ann, <short date>)". A date that fails to parse is left
                        // out. When the date is the only extra part and it does not parse, the
                        // parentheses stay empty.
                        if (hasArtist || hasAlbum || hasDate) {
                            description += " (";
                            Date date;
                            if (hasArtist) {
                                description += current.artist;
                                if (hasAlbum)
                                    description += ", " + current.album;
                                if (hasDate) {
                                    date = DateParser.parse(current.date);
                                    if (date != null)
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                description += current.album;
                                if (hasDate) {
                                    date = DateParser.parse(current.date);
                                    if (date != null)
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(current.date);
                                if (date != null)
                                    description += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            description += ")";
                        }
                        itemText = description + " " + current.uri;
                    }
                    text = itemText;
                }
                // The result is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            // Jumps this screen to the playlist's own current index. A toast is shown when the
            // playlist has none (-1) or no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Same reset as the context-menu rewind: the service goes to zero and the saved
            // progress of the playlist's current item is cleared.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * finish is called before the default back handling, so the activity closes even if the base
     * class would otherwise navigate elsewhere.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * podcastId stays -1 until onCreate resolves it with AppUtils.getActivityIndex, and loadTrack
     * uses it to name the analytics category. A trackIndex of -1 means no track is loaded;
     * loadTrack sets it only for an index the playlist has an item for.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    int podcastId = -1;
    private int trackIndex = -1;

    /**
     * Starts as STREAM and is replaced in every onStart by the play-mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1611860160_e840e6cd67_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Setting the inflated id to NO_ID keeps the inflated root's own id instead of giving
            // it the stub's id.
            stub.setLayoutResource(R.layout.episode_controls);

            // force the inflation; hide the stub if nothing was inflated
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control registered here opens the context menu built in onCreateContextMenu on
        // long-press. A tap plays or pauses through the shared click listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }

        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1611860160_e840e6cd67");

        if (savedInstanceState != null) {
            // Restores the index saved under "Track" by onSaveInstanceState. getInt returns 0 if
            // the key is missing. onStart then reloads this index once the playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1611860160_e840e6cd67_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Loads the banner into the content ad container; onDelayedAdLoad repeats the call later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to resolve the color from the theme instead of taking a given
        // one.
        applyToolbarColor(-1);
    }

    /**
     * The tint for the controls and text views. This default stays until applyToolbarColor
     * resolves or receives a color.
     */
    private int accentColor = 0xdfffffff;

    /**
     * A color of -1 means resolve the toolbar theme's color. If the theme attribute does not
     * resolve (resource id 0), the previous accentColor is reused. SRC_IN tints only the icon's
     * opaque pixels. The views are looked up on every call, so this also works before the lazy
     * fields are set.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
                accentColor = color;
            }
        } else
            accentColor = color;
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(accentColor);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(accentColor);
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(accentColor);
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(accentColor);
    }

    /**
     * The ticking task alternates the current-time view between visible and invisible. It does
     * nothing until the view has been cached by setCurrentTime.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Blinking starts only once the time view is cached. The view is forced visible at start so it
     * begins from a shown state.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Needs a valid trackIndex. The playlist is first handed to the service and activated, then
     * the path is chosen by item kind. Local and asset items play at once, live streams are
     * ignored, and a remote item plays when cached. Otherwise it streams when the mode is STREAM,
     * or else starts a download.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent intent;
                if (item.isLocalFile() || item.isAsset()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // The position is read from the seek bar in milliseconds and stored in the
                    // cache. Playback starts where the user left the bar, and a later visit can
                    // restore it.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekTo);
                    // PLAYING is shown before the service confirms; the STATE_CHANGED broadcast
                    // that follows corrects it.
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (item.isLiveStream()) {
                    // Do nothing
                } else if (item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // For a cached file the status is normally PLAYING. If the service is
                            // already streaming this same URL, STREAMING is shown, because the
                            // running player still uses the stream.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            if (audioService != null) {
                                String servicePlayingUrl = audioService.getCurrentItem().uri;
                                if (isCurrentFile(servicePlayingUrl)) {
                                    if (audioService.isStreaming()) // currently streaming current item
                                        cacheState = CacheItem.CacheState.STREAMING;
                                }
                            }
                            showCacheStatus(cacheState);
                            startAudioService(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // The opposite case: in stream mode, if the service is already playing
                            // the local copy of this URL, PLAYING is shown instead of STREAMING.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile())
                                cacheState = CacheItem.CacheState.PLAYING;
                            showCacheStatus(cacheState);
                            startAudioService(intent);
                        } else {
                            // Download mode for a remote file not yet cached. The download starts
                            // only if canDownload allows it, the URL is non-empty and external
                            // storage is available. The seek position is saved first so playback
                            // can resume from there after the download.
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekTo = getSeekPosition();
                                        cacheService.setProgress(item.uri, seekTo);
                                        if (!cacheService.download(url, true)) {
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
            }
        }
    }

    /**
     * Refreshes the bar once a second while the service is on this track. It re-posts itself only
     * while the service is playing, so a pause ends the loop until updateSeekBar posts it again.
     * Posting goes through the seek bar, and the field is null after onStop, so the loop also
     * stops there.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);
                if (isCurrent) {
                    int pos = audioService.getPosition();
                    // Positions of zero or less show as "0:00".
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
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
     * Always looks the seek bar up again. If the service is prepared and on this track, the
     * service supplies the max, position and total time, and the updater is scheduled. Otherwise
     * the position saved in the cache is shown. A new change listener replaces the old one on each
     * call, and the play and pause buttons follow.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrent) {
                // The service's duration in milliseconds replaces the estimate loadTrack derived
                // from the item's duration in seconds.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (cacheService != null && item != null) {
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }
            // Reacts only to drags by the user. The service is sought only if it is on this track,
            // while the new position is always saved to the cache under the shown URL.
            // playWithMode later reads the bar, so playback starts there. Nothing happens while no
            // audio service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex);
                            if (isCurrent)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null)
                                cacheService.setProgress(getCurrentFileUrl(), progress);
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
            boolean isPlaying = isCurrent && audioService.isPlaying();
            updateControlButtons(isPlaying);
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding buttons view gets the matching
     * click listener, so a tap anywhere on it toggles playback.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null)
            seekTo = seekBar.getProgress();
        return seekTo;
    }

    /**
     * Acts only when the service holds this playlist at this track. The cache state is set to
     * PAUSED before the PAUSE intent goes out, so a cache STATUS_CHANGE reflects the pause.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrent) {
                String url = getCurrentFileUrl();
                if (cacheService != null)
                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex used
     * by isCurrentPlaying.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds the same playlist and its currentTrackIndex is the shown track.
     * It does not check that anything is playing, so callers add isPlaying or isPaused.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                if (audioService.currentTrackIndex == trackIndex)
                    return true;
        }
        return false;
    }

    /**
     * getCurrentFileUrl returns "" when nothing is loaded. The length check stops an empty URL in
     * a broadcast from matching that empty value.
     */
    private boolean isCurrentFile(String currentFileUrl) {
        return currentFileUrl != null && currentFileUrl.length() > 0 && currentFileUrl.equals(getCurrentFileUrl());
    }

    private boolean isDownloading(String url) {
        if (cacheService == null)
            return false;
        return cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The receivers are created and registered in onStart and set back to null in onStop, so
     * onStart never registers one twice. audioBindRequested covers the gap between bindService and
     * onServiceConnected, so a second onStart does not bind again.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;

    /**
     * Handles playback broadcasts from the audio service; each branch below is chosen by the
     * intent action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change counts only when the player-type extra is 2, the playlist's current
            // index is the shown track, and the broadcast item matches the playlist's current
            // item. A missing extra reads as 0 and falls to the reset branch.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                boolean validTrack = false;
                if (playerTypeOrdinal == 2)
                    if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
                            && currentItem.isSameAs(playlist.getCurrentItem()))
                        validTrack = true;
                if (validTrack) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaybackState name, and NullPointerException for a missing extra.
                    updateControlButtons(AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
                    CacheItem.CacheState defaultCacheState = CacheItem.CacheState.NONE;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startTimeBlink();
                        defaultCacheState = CacheItem.CacheState.PLAYING;
                        // While playing, the cache's own state for the URL, such as STREAMING or
                        // DOWNLOADED, wins over PLAYING.
                        CacheItem.CacheState resolved = resolveCacheStatus(getCurrentFileUrl(), defaultCacheState);
                        showCacheStatus(resolved);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        defaultCacheState = CacheItem.CacheState.PAUSED;
                        showCacheStatus(defaultCacheState);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the bar to 0:00 but keeps blinking, and the cache state
                        // wins over STOPPED.
                        resetSeekBar();
                        startTimeBlink();
                        defaultCacheState = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState resolved = resolveCacheStatus(getCurrentFileUrl(), defaultCacheState);
                        showCacheStatus(resolved);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, "buffering" shows only for a remote item with no
                        // downloaded copy; a cached file loads without it.
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stringState) == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    // For another track, another player type or a different playlist, this screen
                    // goes back to an idle look: the bar at zero, the play button shown and the
                    // time blinking.
                    resetSeekBar();
                    updateControlButtons(false);
                    startTimeBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by URL, not index. The bar moves, and the position
                // is saved so the episode resumes there later.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track while it holds this playlist. loadTrack
                // does nothing when the playlist has no item at the index, so a missing extra (-1)
                // changes nothing.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist())
                    loadTrack(newTrackIndex);
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while an audio service is bound.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Handles byte-level progress, cancellation and errors from the file downloader. Each action
     * applies only to the shown track's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the bar is scaled by
                    // toProgressUnits into int range. With an unknown total (0), only the
                    // downloaded byte count is shown and the bar is left as is.
                    if (max > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, max,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progress),
                                TimeFormatter.toProgressUnits(max));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshed on each progress event, since the state can move from QUEUED to
                    // DOWNLOADING during a download.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    // A non-empty message from the downloader is shown inside error_message;
                    // otherwise the generic ERROR description is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bar hides itself once progress reaches max. For example, 100 of 100 sets it GONE, while
     * 40 of 100 keeps it visible.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the position is reset; the max set by loadTrack or updateSeekBar is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, never null from this method
     * itself.
     */
    private String getCurrentFileUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                url = item.uri;
        }
        return url;
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED first checks that the URL
     * belongs to the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two cache files this screen selects when it binds and again
                // in onStart.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1611860160_e840e6cd67_cache.dat")))
                    updateMenuItems();
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A fresh download and a file already in the cache are handled alike: the progress
                // bar hides, the menu refreshes and DOWNLOADED is shown.
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 means no audio service on this track. In that case only the state is
                        // stored, so a saved position for this URL is kept rather than
                        // overwritten.
                        int position = isCurrentPlaying() ? audioService.getPosition() : -1;
                        if (position != -1)
                            cacheService.setProgressAndState(url, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    // "Deleted" stays on the status line for 4.5 seconds. Then the status is
                    // worked out again: playing, then paused, then the cache's own state, and the
                    // menu is updated. A toast confirms the deletion at once.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null)
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheState newCacheState = CacheItem.CacheState.NONE;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                        showCacheStatus(newCacheState);
                                    } else if (audioService.isPaused()) {
                                        newCacheState = CacheItem.CacheState.PAUSED;
                                        showCacheStatus(newCacheState);
                                    } else if (cacheService != null) {
                                        newCacheState = cacheService.getState(getCurrentFileUrl());
                                        showCacheStatus(newCacheState);
                                    }
                                } else if (cacheService != null) {
                                    newCacheState = cacheService.getState(getCurrentFileUrl());
                                    showCacheStatus(newCacheState);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast_1611860160_e840e6cd67_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String stringStatus = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (stringStatus != null) {
                        // valueOf throws if the status string is not a CacheState name; a null
                        // status is skipped.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stringStatus);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own description.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(state.getDescription(this));
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(message);
    }

    /**
     * The cancel-download items rely on this; both QUEUED and DOWNLOADING count as cancellable.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cacheState = cacheService.getState(url);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The audio service arrives through the binder's service reference. If that reference yields
     * null, the connection is not marked as connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist;
                // If service is playing our playlist, sync up UI with service
                servicePlaylist = audioService.getPlaylist();
                // If the service holds the same non-empty playlist, its instance is adopted so
                // indexes and playback state agree. A different playlist is replaced by ours only
                // when it is not preparing, playing or paused. A running playlist is left alone,
                // so its playback continues. An empty or absent playlist is replaced straight
                // away.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        boolean isActivePlaylist = servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Paused;
                        if (!isActivePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Paused on this very track: blinking stops so the paused time stays on screen.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem pausedItem = playlist.getCurrentItem();
                    if (pausedItem != null) {
                        if (pausedItem.isSameAs(audioService.getCurrentItem()))
                            stopTimeBlink();
                    }
                }
            } else {
                // No playlist is loaded yet. The service's playlist is adopted if it has player
                // type 2 and names this class, by class name or by containing its owner name. Its
                // current track is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If active service playlist matches the one we last accessed, sync up UI with service
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String ourClass = Podcast_1611860160_e840e6cd67_Episode.this.getClass().getName();
                    if (ourClass.equals(servicePlaylist.activityClassName) || ourClass.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * The cache-side binding fields mirror the audio ones. cacheBindRequested stops a second bind
     * before the callback, and cacheBound is set once it connects. The handler is created with the
     * activity on the main thread and runs the delayed status refresh after a delete.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private final Handler uiHandler = new Handler();

    /**
     * Once the cache service connects, it selects the shared cache file, loads this podcast's file
     * if needed, shows the track's cache state and refreshes the menu. The saved seek position is
     * restored only when the service is not on this track, because a live position comes from
     * updateSeekBar instead.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1611860160_e840e6cd67_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean hasActiveItem = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                                if (audioService.currentTrackIndex == trackIndex)
                                    hasActiveItem = true;
                        }
                        if (!hasActiveItem)
                            restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(uri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Only a positive saved position moves the bar; zero or a missing entry leaves it where it is.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(uri);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatMillis(seekTo));
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1611860160_e840e6cd67_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One listener of each kind is created per activity. updateControlButtons moves them between
     * states on the buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1611860160_e840e6cd67");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starting the service as well as binding it keeps playback alive after this screen unbinds in
     * onStop. Without a connection, the bind's onServiceConnected later calls updateSeekBar. With
     * one, the bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A color of -1 leaves the control and header backgrounds unchanged. The theme color is always
     * passed on, and -1 there makes applyToolbarColor resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(themeColor);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the current track so it can be restored in onCreate
        bundle.putInt("Track", trackIndex);
    }

    /**
     * The playlist is replaced only when the manager returns one. A new track loads only when the
     * intent carries TRACK_INDEX, so an intent without it keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1611860160_e840e6cd67_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * The order matters. Playlist and track load first, while the services are usually still
     * unbound, so loadTrack's cache and playback parts may see nulls; the connection callbacks
     * repeat those updates. Binding and the receivers follow, so no broadcast is missed while
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast_1611860160_e840e6cd67_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1)
                        loadTrack(currentTrackIndex);
                }
            }
        }

        // The play-mode preference is re-read on every start, so changes made in
        // PodcastPreferences take effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with a START action and player type 2;
        // startAudioService starts it when playback is requested.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, only the two cache files are selected again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1611860160_e840e6cd67_cache.dat");
            }
        }
        // All three receivers use the local broadcast manager, so they get broadcasts from this
        // process only.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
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
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Shows the saved or live position as soon as the screen becomes visible, before any
        // service callback.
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

    /**
     * The cache is saved first, while cacheService may still be set. Both bindings are then
     * released and their flags reset so onStart binds again, and the receivers are unregistered.
     * The cached status and seek bar views are cleared, which also ends the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before teardown so its task does not keep running after the
        // activity is gone.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the header, times, menu and status for an index. If the playlist has no item there,
     * nothing changes, trackIndex included. This is the single place that changes the shown track,
     * and every caller reaches it.
     */
    private void loadTrack(int trackIndex) {
        AudioItem item = null;
        String title = "";
        String text = "";
        String dateString = "";
        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                title = item.title;
                text = item.description;
                // Dates are shown relative to now with abbreviated units, for example a few
                // minutes or days ago. A date that cannot be parsed is shown as its raw text.
                if (item.date != null && item.date.length() > 0) {
                    Date dateCreated = DateParser.parse(item.date);
                    Date today = new Date();
                    if (dateCreated != null)
                        dateString = DateUtils.getRelativeTimeSpanString(dateCreated.getTime(),
                                today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateString = item.date;
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);

                TextView trackView = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // The track counter is 1-based. For example, index 0 in a 12-item playlist is
                    // passed as 1 and 12 to the x_of_y string.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null)
                        trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateString);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description text instead.
                if (descriptionView != null)
                    descriptionView.setText(text != null ? text : getString(R.string.no_description));

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = item.artist;
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The cache state is shown, and the download bar hides unless this URL is
                // downloading now; a progress broadcast shows it again.
                updateCacheStatus(item.uri);
                CacheItem.CacheState downloadState = getCacheStatus(item.uri);
                if (downloadState != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // For example, a duration of 90 becomes "1:30"-style total text from formatSeconds
                // and a bar max of 90000. Items with no duration keep the previous max.
                if (item.duration > 0) {
                    String totalTimeText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTimeText);
                    // duration is in seconds, seek bar works in milliseconds
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The bar is zeroed first so a position from the previous track does not remain;
                // restoreSeekProgress then applies this track's saved position if it is positive.
                resetSeekBar();
                restoreSeekProgress(item.uri);

                updateGoToTrackItem();
                updateMenuItems();
                // The status, buttons and blink are then aligned with the service's actual
                // playback state for this track.
                syncWithService();
                getActivityTitleForAnalytics();
                // The analytics category includes the activity name resolved from podcastId; the
                // action is "Show Track" and the label the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * This mirrors the service's overall playback state onto the status line, buttons and time
     * blink while the service is on this track.
     */
    private void syncWithService() {
        // With no bound service nothing changes. When the service is on another track, this screen
        // shows play and stops blinking.
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            if (!isCurrentPlaying()) {
                updateControlButtons(false);
                stopTimeBlink();
                return;
            }
            updateControlButtons(isPlaying);

            AudioService.PlaybackState servicePlaybackState = audioService.getPlaybackState();
            CacheItem.CacheState defaultCacheState = CacheItem.CacheState.NONE;
            // These branches repeat the STATE_CHANGED handling, but read the state from the
            // service itself rather than from a broadcast.
            if (servicePlaybackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startTimeBlink();
                defaultCacheState = CacheItem.CacheState.PLAYING;
                CacheItem.CacheState resolved = resolveCacheStatus(getCurrentFileUrl(), defaultCacheState);
                showCacheStatus(resolved);
            } else if (servicePlaybackState == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                defaultCacheState = CacheItem.CacheState.PAUSED;
                showCacheStatus(defaultCacheState);
            } else if (servicePlaybackState == AudioService.PlaybackState.Stopped) {
                // Stopped resets the bar to 0:00 but keeps its max, so the duration shown stays
                // valid, then shows the saved position.
                resetSeekBar();
                restoreSeekProgress(getCurrentFileUrl());
                startTimeBlink();
                defaultCacheState = CacheItem.CacheState.STOPPED;
                CacheItem.CacheState resolved = resolveCacheStatus(getCurrentFileUrl(), defaultCacheState);
                showCacheStatus(resolved);
            } else if (servicePlaybackState == AudioService.PlaybackState.Preparing) {
                // Preparing shows "buffering" only for a remote item not yet downloaded.
                startTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
}
