/*
 * A started and bound service that owns at most one MediaPlayer at a time. play releases the old
 * player, builds a new one for the chosen playlist index, picks its source and prepares it
 * asynchronously. onPrepared applies any pending seek and starts; onCompletion advances the
 * playlist or stops. Every state change goes through setState, which mirrors it into the playlist
 * and into AudioCacheService's per-url state before broadcasting. A static instance lets playlist
 * managers hand over lists without binding.
 */
package com.mivorio.dev5592.app130677;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: a downloaded track from its file in the audio
 * cache, an asset from the playlist's folder, anything else streamed from its url. Commands come
 * as intents (PLAY with TRACK_INDEX and SEEK_TO, PAUSE, STOP, NEXT, PREVIOUS); screens bind it
 * for the playlist and the player state. It broadcasts STATE_CHANGED, TRACK_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR, and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Sent by name in STATE_CHANGED broadcasts, so receivers depend on these exact constant names.
     */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PACKAGE = "com.mivorio.dev5592.app130677.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this service, so the
     * static hooks see null when no service exists.
     */
    private static AudioService instance;

    /** 2 for podcast screens, 3 for radio screens: what the last client plays. */
    public int playerType;
    /**
     * -1 means no track. The playlist's own index is reset from this before next and previous, so
     * they step from the playing track.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean prepared;
    /**
     * True for cached, asset and local sources and false only for a streamed url. It decides
     * between PLAYING and STREAMING in the cache state.
     */
    private boolean playingLocalFile;
    /**
     * Milliseconds to seek to once the player is prepared; seekTo stores a request here while
     * preparation is still running.
     */
    private int pendingSeek;
    /**
     * Starts true. While false, showNotification does nothing, so play and resume do not enter the
     * foreground.
     */
    private boolean active = true;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second only while playing, so after a pause or stop the loop ends at
     * its next tick; releasePlayer also removes it directly.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioCacheService stays null until the bind completes. Until then, play does not
            // look in the cache and cache states are not updated.
            audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** A playlist manager loaded a list: a service without one takes it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Only fills an empty slot, so a list already set by a screen or an earlier load is kept.
        if (instance != null && instance.playlist == null) {
            instance.playlist = loaded;
        }
    }

    /** A playlist manager expanded source, a list it had loaded: a service without one takes it. */
    public static void onPlaylistExpanded(Playlist source) {
        onPlaylistLoaded(source);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; the binding lasts until onDestroy
        // unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // PLAYER_TYPE is optional on every command; without it the last value stays.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(ACTION + "PLAY")) {
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            // Resumes only when PLAY names no track, or names the paused track still at that
            // index. For example, index 2 while paused on 2 resumes, and index 3 plays from
            // SEEK_TO. With index -1 and nothing paused, resume does nothing.
            if (index == -1 || (index == currentTrackIndex && isPaused() && currentItem.isSameAs(playlist.getItem(index)))) {
                resume();
            } else {
                play(index, seekTo);
            }
        } else if (action.equals(ACTION + "PAUSE")) {
            pause();
        } else if (action.equals(ACTION + "STOP")) {
            stop();
        } else if (action.equals(ACTION + "NEXT")) {
            if (playlist != null) {
                // The playlist is moved to the playing track first so that next steps from it; the
                // new index then plays from the start.
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (action.equals(ACTION + "PREVIOUS")) {
            if (playlist != null) {
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the next PLAY's TRACK_INDEX refers to. The playing track goes on playing. */
    public void setPlaylist(Playlist newPlaylist) {
        // Passing the same list again does nothing, so its index and state are not recomputed.
        if (newPlaylist != playlist) {
            playlist = newPlaylist;
            if (playlist != null) {
                // The current track is looked up in the new list. If it is absent, the list gets
                // index -1 and shows Stopped even while the service plays.
                currentTrackIndex = playlist.indexOf(currentItem);
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.playbackState = currentTrackIndex != -1 ? state : PlaybackState.Stopped;
            }
        }
    }

    /** Set by a screen that shows the service: while active the service keeps its notification. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        // True while preparing, playing or paused.
        return state != PlaybackState.Stopped;
    }

    /** AudioItem.empty() before anything was played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both source checks read false once stopped, whatever source was used last.
        return !playingLocalFile && state != PlaybackState.Stopped;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile && state != PlaybackState.Stopped;
    }

    /** Milliseconds into the current track, -1 when nothing is prepared. */
    public int getPosition() {
        // prepared is set only in onPrepared and cleared in releasePlayer, so player is non-null
        // whenever it is true.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, 0 when unknown (live streams, nothing prepared). */
    public int getDuration() {
        // MediaPlayer reports -1 when the duration is not available; this clamps it to 0.
        return prepared ? Math.max(player.getDuration(), 0) : 0;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            // Before preparation, the seek is stored for onPrepared and no position broadcast is
            // sent yet.
            pendingSeek = millis;
        }
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list, or when getItem yields null, playback stops instead.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so two players never play at once.
        releasePlayer();
        // The previous track's cache state becomes STOPPED only when switching to a different
        // track; playing the same one again leaves it alone.
        if (!currentItem.isSameAs(item)) {
            updateCacheState(currentItem, PlaybackState.Stopped);
        }
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparation, so screens learn of the new track even if its
        // source then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy is used only if the cache service is bound, the url is marked
            // downloaded and the file still exists on disk. Otherwise the item's own source is
            // used.
            String cachedPath = audioCacheService != null && audioCacheService.isDownloaded(item.uri)
                    ? audioCacheService.getFilePath(item.uri) : null;
            // Assumed local until the streaming branch clears it.
            playingLocalFile = true;
            if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the assets.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already returned, so the descriptor is closed here.
                descriptor.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else {
                playingLocalFile = false;
                player.setDataSource(item.uri);
            }
            // Preparing is announced and the notification shown before prepareAsync, so buffering
            // already happens in the foreground.
            setState(PlaybackState.Preparing);
            showNotification();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source, such as a missing asset, reports an error and leaves
            // the service stopped.
            fail(item);
        }
    }

    private void resume() {
        // Works only from a prepared, paused player; a request made during Preparing is dropped.
        if (prepared && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
            handler.post(positionUpdater);
        }
    }

    private void pause() {
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        if (prepared) {
            broadcastPosition();
        }
        releasePlayer();
        // Stopped is set and broadcast even when nothing was playing.
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The stored seek is applied before start, so playback begins at the saved position; for
        // example, SEEK_TO 90000 starts 90 seconds in. It is then cleared.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Starts the once-a-second position broadcasts.
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track played to its end starts over next time: the screens save this position.
        broadcastPosition(0);
        playlist.setCurrentIndex(currentTrackIndex);
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        // If next leaves the index at -1, playback stops. Otherwise the new track starts from 0.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The message names the title and uri of the failing item.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_loading_audio_file, item.title, item.uri)));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getPosition and getDuration fall back to -1 and
        // 0.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so the list reads the same state as the service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        // The cache state is updated before the broadcast, so receivers that read the cache see
        // the new state.
        updateCacheState(currentItem, newState);
        broadcast(intent);
    }

    /**
     * The audio cache keeps each track's play state, which the rows and the episode screen show:
     * STREAMING or PLAYING while it plays, PAUSED, STOPPED. A queued or running download keeps its
     * state.
     */
    private void updateCacheState(AudioItem item, PlaybackState playbackState) {
        // Returns when nothing has been played yet or the cache service is not bound.
        if (audioCacheService == null || item == AudioItem.empty()) {
            return;
        }
        CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        if (playbackState == PlaybackState.Paused) {
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (playbackState == PlaybackState.Stopped) {
            cacheState = CacheItem.CacheState.STOPPED;
        } else {
            // Preparing and Playing both land here: a cached, asset or local source gives PLAYING,
            // and a url stream gives STREAMING.
            cacheState = playingLocalFile ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
        }
        audioCacheService.setState(item.uri, cacheState);
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so the notification title and the broadcast never carry null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastPosition() {
        broadcastPosition(getPosition());
    }

    private void broadcastPosition(int position) {
        // Nothing is sent before the first track, since there is no uri to attach.
        if (currentItem != AudioItem.empty()) {
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position)
                    .putExtra(EXTRA + "FILE", currentItem.uri));
        }
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, because every category on an intent has
        // to appear in the filter for a match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        if (active) {
            // Only while the service is marked active; otherwise it plays without entering the
            // foreground.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Creating an existing channel with the same
        // values does nothing, so this runs on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The stop button sends the STOP action straight to this service. Nothing fills in the
        // intent, so it can be immutable.
        PendingIntent stopIntent = PendingIntent.getService(this, 0,
                new Intent(getStopAction(), null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, getString(R.string.audio_context_menu_stop), stopIntent)
                .build();
    }
}
