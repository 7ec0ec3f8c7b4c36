/*
 * Keeps a map of audio sources and their download state for the open cache file, and drives
 * separate started services that load, save, download and update entries. Those services report
 * back through local broadcasts. Start commands and the public methods change the map or start
 * those services. Four receivers, registered in onCreate, match each reply against savingFileName,
 * loadingFileName, currentFileName or the pending set before acting, then re-broadcast the result
 * under the AudioCache action names. A static registry shares maps by file name across service
 * instances, so a later load can merge into them. Change and save timestamps decide whether a save
 * is needed, and a counter of active downloads keeps the service in the foreground until it drops
 * to zero.
 */
package com.mivorio.dev5592.app130677;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev5592.app130677.AudioCacheMap.CacheDeleteListener;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.CacheStatusSource.CacheStatusListener;
import com.mivorio.dev5592.app130677.FileDeleter.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheStatusSource queries getState and getProgress read whichever map is in cache at the
 * moment, and fall back to NONE and -1 once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * One preferences file holds a boolean per cache file name, keyed by PREF_PREFIX_NOTFOUND plus
     * the name. markNotFound sets it and loadCacheFileIfNotMarked reads it to skip those names.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Capacity given to every AudioCacheMap this service creates; getDefaultCacheSize exposes the
     * same value.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Assigned in onCreate. All outgoing events and all four receivers go through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered. onCreate registers only the null ones and
     * onDestroy unregisters them and sets them back to null, so each is registered at most once
     * per instance.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheStatusListener statusListener;
    /**
     * Name of the cache file that the map in cache belongs to; empty until setCurrentFile or
     * openCache sets it. Downloads are tagged with it, and downloader and loader replies are
     * compared against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. While it is set, startSave drops a second save of the
     * same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadFile skips a request for this name, and CANCELLED,
     * FILE_NOT_FOUND and ERROR replies count only when they match it.
     */
    private String loadingFileName;
    /**
     * A file to load once the current save ends. Each saver reply, whether saved, cancelled or
     * error, loads it and clears it; loadFile also clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Attached to every map this service creates or adopts. A deletion reported by a map reaches
     * listeners as DELETED, or as an ERROR carrying the unable_to_delete_file text with the path.
     */
    private CacheDeleteListener deleteListener = new CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * lastChangeTime is stamped by markChanged; lastSaveTime moves to saveStartTime only when a
     * save is confirmed. Example: a change at 1000, then a save started at 1200 and confirmed,
     * gives 1000 > 1200, false, so nothing is unsaved; a change at 1300 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Static, so maps outlive one service instance. It is created lazily by registerCache, and as
     * a ConcurrentHashMap, readers and writers need no extra locking. findCache returns null until
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The open map. It starts with no status listener. onCreate attaches statusCallback, openCache
     * and mergeAndDelete swap in other maps, and onDestroy sets it to null, after which the public
     * accessors return their fallback values.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Runs on a state change of the open map. It stamps the change time so that the next
     * saveIfChanged writes, broadcasts STATUS_CHANGE with the state's enum name and the key, then
     * forwards the change to statusListener if one is set.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheState state) {
            AudioCacheService.markChanged(AudioCacheService.this);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.dev5592.app130677.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };
    /**
     * Source keys of downloads this service is waiting on. The set is null rather than empty when
     * nothing is pending, so isPending and removePending check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground users. showForegroundNotification raises it by one; onDownloadFinished lowers it,
     * clamps it at zero and leaves the foreground when it gets there.
     */
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call adds one to the counter, so each must be matched by one onDownloadFinished. The
     * notification id is the same one the PROGRESS handler posts under, so only one download
     * notification is shown.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, the change check runs directly. Otherwise a SAVE_CACHE start command
     * with ONLY_IF_CHANGED reaches the service. The intent carries no FILENAME, so onStartCommand
     * saves currentFileName, and only if hasUnsavedChanges.
     */
    static void requestSaveCache(Context context,
                                 AudioCacheService service) {
                if (service != null) {
                    service.saveIfChanged();
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.SAVE_CACHE",
                            null,
                            context.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev5592.app130677.extra.ONLY_IF_CHANGED",
                            true);
                    context.startService(intent);
                }
    }

    /**
     * Only stamps the time; the actual write happens later through saveIfChanged, for example when
     * the last download finishes or in onDestroy.
     */
    static void markChanged(AudioCacheService service) {
        service.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download to AudioCacheUpdater when the download was tagged with a cache
     * file other than the open one. Nothing is sent if any of the three strings is null or empty.
     * The original intent's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT go along; the
     * filename, key and path extras then replace any entries with the same names.
     */
    static void sendSetDownloaded(AudioCacheService service,
                                  String cacheFileName,
                                  String key,
                                  String path,
                                  Intent originalIntent) {
        if (cacheFileName != null
                && !cacheFileName.isEmpty()
                && key != null
                && !key.isEmpty()
                && path != null
                && !path.isEmpty()) {
            Intent intent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    service.getApplicationContext(),
                    AudioCacheUpdater.class);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.AUDIO_CACHE_FILENAME",
                    cacheFileName);
            intent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.KEY",
                    key);
            intent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.PATH",
                    path);
            // ContextCompat calls startForegroundService on Android O and later and startService
            // on earlier versions.
            ContextCompat.startForegroundService(
                    service,
                    intent);
        }
    }

    /**
     * A null map removes the entry instead, and a null or empty name is ignored. Registering a
     * name again replaces its map.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // Created on first use, so findCache returns null until something has been registered.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Once set, the flag makes loadCacheFileIfNotMarked skip that name. apply commits in the
     * background without blocking the caller.
     */
    private static void markNotFound(Context context,
                                     String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + fileName,
                            true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, so it can be reached through findCache. It then
     * records savingFileName, plus the start time that markSaved later copies into lastSaveTime. A
     * second request for the name already being saved is dropped, not queued.
     */
    private void startSave(String fileName,
                           AudioCacheMap cacheMap) {
        if (fileName != null
                && fileName.length() > 0
                && cacheMap != null
                && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(
                    this,
                    AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saveIntent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.FILENAME",
                    fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * An unregistered name gets a fresh empty map, or keeps the open cache when merging, registered
     * at once, and an asynchronous load.
     * When the LOADED reply arrives, openCache runs again, now finds the registered map and merges
     * into it. A registered map gets this service's listeners again, because they may point at an
     * earlier instance.
     */
    private void openCache(String fileName,
                           boolean mergeWithCurrent) {
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            if (!mergeWithCurrent || cache == null) {
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            // Set before registering and loading, so state changes made while the load runs are
            // already broadcast and marked as changes.
            cache.statusListener = statusCallback;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (mergeWithCurrent
                    && cache != null
                    && newCache != cache) {
                // Merges entries from the previously open map into the loaded one. The identity
                // check skips merging a map into itself, as happens when the map registered by the
                // first call is still in place.
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set last on both paths; the downloader and loader receivers compare incoming file names
        // against it.
        currentFileName = fileName;
    }

    /**
     * Folds another, already registered cache file into the open map and retires that file. It
     * returns false and does nothing when the name is empty, equals the open file, or has no
     * registered map. On success the registered map becomes the open map and is re-registered
     * under currentFileName. The file on disk is deleted in the background, the name is marked not
     * found, and its registry entry is dropped.
     */
    static boolean mergeAndDelete(AudioCacheService service,
                                  String fileName) {
        if (fileName != null
                && !fileName.isEmpty()
                && !fileName.equals(service.currentFileName)) {
            AudioCacheMap cacheMap = findCache(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = service.deleteListener;
                    cacheMap.statusListener = service.statusCallback;
                    // The open map's entries go into the registered one, and that object then
                    // replaces the open map, so the open map ends up as the registered instance.
                    if (cacheMap != service.cache
                            && service.cache != null) {
                        cacheMap.mergeFrom(service.cache);
                    }
                    service.cache = cacheMap;
                    registerCache(service.currentFileName,
                            service.cache);
                }
                File cacheFile = service.getFileStreamPath(fileName);
                final String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The deletion result is ignored. The not-found mark below is set whether the
                    // delete succeeds, fails or is still running.
                    new FileDeleter(new FileDeleteListener() {
                        @Override
                        public final void onDeleteFinished(boolean success) { }
                    }).execute(new String[] { cachePath });
                }
                markNotFound(service, fileName);
                if (fileName != null
                        && fileName.length() > 0
                        && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any registration, and for an unknown name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null
                && fileName.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Called from requestSaveCache, onDownloadFinished and onDestroy. It does nothing when there
     * is no change since the last confirmed save. startSave also drops the save while one for the
     * same name is running, or when currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFileName, cache);
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the start of a
     * confirmed save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and for every progress update, so each
     * caller sets the content text itself. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, keeping the rule that null means nothing is pending; a key
     * that is not present changes nothing.
     */
    static void removePending(AudioCacheService service,
                              String fileName) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fileName);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Matches one showForegroundNotification. When the count reaches zero, or would go below it,
     * it is reset to zero, pending changes are saved, and the foreground state is left and its
     * notification removed. While other downloads remain, nothing else happens.
     */
    static void onDownloadFinished(AudioCacheService service) {
        --service.activeDownloads;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash only if there is
     * no forward slash. A path with no separator comes back as is, and null gives an empty string.
     * Example: "/sdcard/cache/a1b2.mp3" gives "a1b2.mp3", while "dir/" gives "".
     */
    static String getFileNameFromPath(String path) {
        String download = "";
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            download = index >= 0 ? path.substring(index + 1) : path;
        }
        return download;
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The order matters. The broadcast manager comes first because statusCallback and the
     * receivers use it. The notification channel follows on Android O and later, where
     * notifications need one. Then the open map gets its listener, and last the four receivers are
     * registered, each only if not yet present. Registering the saver and loader receivers also
     * resets their in-flight names to empty.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static EMPTY instance, so state is not written into the
        // shared placeholder.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // The field initializer leaves the first map without a status listener; without this line
        // its state changes would be neither broadcast nor counted as changes.
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        filter);
            }
        }
    }

    /**
     * Receivers are removed first and their in-flight names cleared. Clearing savingFileName means
     * the final saveIfChanged is not dropped as a duplicate. No saver receiver is left to record
     * the SAVED reply, so lastSaveTime is not updated. The map is detached from this instance's
     * listeners before it is dropped, so a map kept in the static registry no longer calls back
     * into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM only leave the service started. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no name is given. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new start commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            if ((fileName == null
                    || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra(
                    "com.mivorio.dev5592.app130677.extra.ONLY_IF_CHANGED",
                    false);
            if (!ifChanged
                    || hasUnsavedChanges()) {
                // saveFile always writes the open map, registered under fileName, even when that
                // name came from the intent rather than from currentFileName.
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
            if ((fileName == null
                    || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT extra gives null, which startDownload accepts and then
            // simply leaves out of the downloader intent.
            startDownload(
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev5592.app130677.AudioCache.action.DELETE")) {
            // The FROM_URI value is the source key in the open map, the same key that
            // startDownload used.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles saver replies only for the name in savingFileName and ignores replies for other
     * names. All three outcomes clear savingFileName and start any pendingFileName load. Only
     * SAVED calls markSaved, so after a cancel or error hasUnsavedChanges stays true and a later
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    markSaved(AudioCacheService.this);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev5592.app130677.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED reply is applied only while its name is still currentFileName, so a load
     * overtaken by a switch to another file is dropped. A reply flagged MERGE_AND_DELETE, as
     * loadCacheFileIfNotMarked requests, is folded into the open map by mergeAndDelete. Failed
     * merge loads are not reported to listeners: FILE_NOT_FOUND only marks the name, and ERROR is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null
                        && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(AudioCacheService.this, fileName)) {
                            markChanged(AudioCacheService.this);
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // Runs openCache again with merging, so entries recorded in the open
                            // map while the load ran are kept in the loaded map.
                            openCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            markChanged(AudioCacheService.this);
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.MERGE_AND_DELETE", false)) {
                    // The mark makes later loadCacheFileIfNotMarked calls skip this name; no error
                    // is broadcast for these background merge loads.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null
                            && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null
                            && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * forCurrent is computed once from AUDIO_CACHE_FILENAME, which startDownload and
     * cancelDownload set to currentFileName. Most events are acted on only when forCurrent holds
     * or the key is already in the open map, and PROGRESS only updates the notification. A
     * DOWNLOADED event tagged with another file is also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null
                        && key.length() > 0
                        && (forCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.TO_PATH");
                    cache.setState(key, CacheState.DOWNLOADING);
                    // Marks the key pending even if startDownload already did; the set ignores
                    // duplicates.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null
                        && key.length() > 0) {
                    if (forCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.TO_PATH");
                        // The downloaded flag is set before the state, so anything reacting to the
                        // DOWNLOADED status change finds isDownloaded already true.
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                // send throws CanceledException when the PendingIntent has been
                                // cancelled; autoplay is then skipped and the rest of the handling
                                // goes on.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Read before removePending takes the key out of the set; it decides
                        // whether this completion gives back one foreground count.
                        boolean pending = forCurrent || isPending(key);
                        removePending(AudioCacheService.this, key);
                        broadcastDownloaded(key, path);
                        if (pending) {
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                    if (!forCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String path =
                                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.TO_PATH");
                        // When the open map also holds the key, both branches run: the open map is
                        // updated and the updater is still told about the other file. A null or
                        // empty cacheFileName makes sendSetDownloaded do nothing.
                        sendSetDownloaded(AudioCacheService.this,
                                cacheFileName,
                                key,
                                path,
                                intent);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null
                        && key.length() > 0
                        && (forCurrent || cache.contains(key))) {
                    // Both longs are cast to int for setProgress, so sizes above Integer.MAX_VALUE
                    // wrap. For example 3,000,000,000 bytes becomes -1,294,967,296.
                    long progressBytes =
                            intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.TO_PATH");
                    String tickerText = toPath != null
                            ? getFileNameFromPath(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(tickerText)
                            .setProgress(
                                    (int) totalBytes,
                                    (int) progressBytes,
                                    false)
                            .build();
                    // Posted under the same id as startForeground, which replaces the contents of
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null
                        && key.length() > 0
                        && (forCurrent || cache.contains(key))) {
                    // CANCELLED and ERROR give back a foreground count only for the open file or a
                    // pending key; a key that is only in the open map just has its state changed.
                    cache.setState(key, CacheState.CANCELLED);
                    if (forCurrent || isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (key != null
                        && key.length() > 0
                        && (forCurrent || cache.contains(key))) {
                    cache.setState(key, CacheState.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded together with the key. Without
                    // one, the generic ERROR with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev5592.app130677.extra.FROM_URI", key);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrent || isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater, keyed by KEY rather than FROM_URI. The open map is not
     * touched. SAVED fires autoplay and broadcasts DOWNLOADED, and any outcome gives back a
     * foreground count when the key was pending here. CANCELLED and ERROR are not broadcast to
     * listeners.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.KEY");
                if (key != null
                        && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending key also gives back a
                    // foreground count.
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.KEY");
                if (key != null
                        && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.KEY");
                if (key != null
                        && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Null-safe membership test; the argument is a source key, not a cache file name.
     */
    final boolean isPending(String fileName) {
        return pendingDownloads != null
                && fileName != null
                && pendingDownloads.contains(fileName);
    }

    /**
     * Returns true when the download was queued, is already pending, or the file is already in the
     * cache. Returns false when no map is open, the source is null or empty, or StorageUtils
     * reports no external storage. A pending source returns before the foreground counter is
     * touched, so duplicate requests are not counted twice.
     */
    public final boolean startDownload(String source,
                                       boolean overwrite,
                                       boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        if (isPending(source)) {
            // already queued or downloading
            return true;
        }
        // This runs before any of the checks below, so the already-in-cache path and the false
        // return give the count back through onDownloadFinished. The content text is reset because
        // the builder is shared and keeps the last progress text.
        showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
        if (cache != null
                && source != null
                && source.length() > 0) {
            // overwrite only bypasses this shortcut. An item marked downloaded whose file is gone
            // from disk falls through and is fetched again.
            if (!overwrite
                    && cache.isDownloaded(source)) {
                String cachePath = cache.getFilePath(source);
                File existing = new File(cachePath);
                if (existing.exists()) {
                    // READY marks the item usable without a download, and the foreground count
                    // taken above is given back right away.
                    cache.setState(source, CacheState.READY);
                    broadcastAlreadyInCache(source, cachePath);
                    onDownloadFinished(this);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // QUEUED is set before the downloader starts, so listeners see the item as queued
                // first, and cancelDownload accepts it from this point on.
                cache.setState(source, CacheState.QUEUED);
                // The result of mkdirs is ignored; it returns false both on failure and when the
                // directory already exists.
                new File(cache.getCachePath()).mkdirs();
                String cacheKey = cache.generateFileKey(source);
                cache.setFileKey(source, cacheKey);
                Intent downloadIntent = new Intent(
                        this,
                        FileDownloader.class);
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.FROM_URI",
                        source);
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.TO_PATH",
                        cache.getFilePath(source));
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                        autoPlay);
                // Tags the download with the open file. If setCurrentFile switches files
                // meanwhile, forCurrent is false for the reply and it goes to sendSetDownloaded
                // for the old file.
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra(
                            "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);
                }
                downloadIntent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.OVERWRITE",
                        false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.mivorio.dev5592.app130677.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // The key stays pending until a DOWNLOADED, CANCELLED or ERROR reply, or an
                // updater reply, removes it; until then further requests for it return early.
                addPending(source);
                return true;
            }
        }
        onDownloadFinished(this);
        return false;
    }

    /**
     * Recreates the set lazily after removePending has set it to null.
     */
    private void addPending(String source) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(source);
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a cancel request; finished, failed or unknown items
     * are left alone. The pending entry and foreground count are given back by the CANCELLED
     * handler, not here.
     */
    public final void cancelDownload(String fileName) {
        if (cache != null
                && fileName != null
                && fileName.length() > 0) {
            CacheState state = cache.getState(fileName);
            if (state == CacheState.QUEUED
                    || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.mivorio.dev5592.app130677.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.FROM_URI",
                        fileName);
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false if no map is open, the source is empty, storage is unavailable or the source
     * is not marked downloaded, and true otherwise. The map changes only after the background
     * delete succeeds; a failure leaves the item marked downloaded and broadcasts an error with
     * the path. A file already missing from disk is unmarked at once, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(String source) {
        if (cache != null
                && source != null
                && source.length() > 0
                && StorageUtils.isExternalStorageAvailable()
                && cache.isDownloaded(source)) {
            final String path = cache.getFilePath(source);
            if (path != null
                    && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final String fileName = source;
                    new FileDeleter(
                            new FileDeleteListener() {
                                @Override
                                public void onDeleteFinished(final boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fileName, false);
                                        cache.setState(fileName, CacheState.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] { path });
                } else {
                    cache.setDownloaded(source, false);
                    cache.setState(source, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The pinned flag is kept as the map's downloaded flag; there is no separate pin state in this
     * class.
     */
    public final void setPinned(String fileName, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(fileName, pinned);
        }
    }

    /**
     * This accessor and the ones below pass the call to the open map. Once onDestroy has cleared
     * it, they return an empty string, false or CacheItem.empty() instead.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    public final String getFileKey(String fileName) {
        if (cache != null) {
            return cache.getFileKey(fileName);
        }
        return "";
    }

    public final String getFilePath(String fileName) {
        if (cache != null) {
            return cache.getFilePath(fileName);
        }
        return "";
    }

    public final boolean isDownloaded(String fileName) {
        if (cache != null) {
            return cache.isDownloaded(fileName);
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading; the reply comes
     * back through AudioCacheLoaderReceiver. Loading pendingFileName clears it, so the saver
     * receiver does not load it a second time.
     */
    final void loadFile(String fileName) {
        if (fileName != null
                && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(
                    this,
                    AudioCacheLoader.class);
            loadIntent.putExtra(
                    "com.mivorio.dev5592.app130677.extra.FILENAME",
                    fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    public final boolean isTracked(String fileName) {
        if (cache != null) {
            return cache.contains(fileName);
        }
        return false;
    }

    public final CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        return CacheItem.empty();
    }

    /**
     * Requests a merge load of another cache file, skipping names marked not found and the open
     * file; an empty name does nothing and a null name throws. The request sets MERGE_AND_DELETE,
     * and a reply flagged the same way is handled by mergeAndDelete. Once that succeeds, the file
     * is marked and is not requested again.
     */
    public final void loadCacheFileIfNotMarked(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean(
                            PREF_PREFIX_NOTFOUND + fileName,
                            false);
                }
            }
            if (!notfound
                    && !fileName.equals(currentFileName)) {
                // loadingFileName is not set, so this load does not block or replace a normal load
                // of the open file.
                Intent intent = new Intent(
                        this,
                        AudioCacheLoader.class);
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.FILENAME",
                        fileName);
                intent.putExtra(
                        "com.mivorio.dev5592.app130677.extra.MERGE_AND_DELETE",
                        true);
                startService(intent);
            }
        }
    }

    /**
     * The same name returns at once. With a current file, the open map is registered and saved
     * under the old name, and then openCache starts fresh for the new one. With no current file
     * yet, the open map is kept and merged into the new file's load. Example: setCurrentFile("a")
     * first opens a with merging, keeping entries added before any file was chosen;
     * setCurrentFile("b") then saves a's map and opens b without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // no change
                    return;
                }
                if (currentFileName != null
                        && currentFileName.length() > 0) {
                    registerCache(currentFileName, cache);
                    // The save runs asynchronously while openCache replaces the open map right
                    // away; the save was handed the old map, which stays registered under the old
                    // name.
                    saveFile(currentFileName);
                } else {
                    openCache(fileName, true);
                    return;
                }
            }
            openCache(fileName, false);
        }
    }

    /**
     * Saves whatever map is open under the given name, even if that name differs from
     * currentFileName.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cache);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FILENAME",
                fileName);
        localBroadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, so receivers cannot tell which file
     * or key failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used by both delete paths when a file could not be removed; FILE carries the source key, not
     * the path.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FROM_URI", fileName);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FROM_URI", fileName);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so listeners
     * can tell a cache hit from a fresh download.
     */
    private void broadcastAlreadyInCache(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FROM_URI", fileName);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fileName, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.FROM_URI", fileName);
        broadcastIntent.putExtra(
                "com.mivorio.dev5592.app130677.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Recorded only when the saver reports SAVED for the file in savingFileName, using the time
     * that save started; changes made after it started stay unsaved.
     */
    static void markSaved(AudioCacheService service) {
        service.lastSaveTime = service.saveStartTime;
    }

    @Override
    public final CacheState getState(String fileName) {
        if (cache != null) {
            return cache.getState(fileName);
        }
        return CacheState.NONE;
    }

    @Override
    public final int getProgress(String fileName) {
        if (cache != null) {
            return cache.getProgress(fileName);
        }
        return -1;
    }

    public final void setState(String fileName, CacheState state) {
        if (cache != null) {
            cache.setState(fileName, state);
        }
    }

    public final void setProgressAndState(String fileName,
                                          int progress,
                                          CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(fileName, progress, state);
        }
    }

    public final void setProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    /**
     * A non-overwriting download with no autoplay PendingIntent; returns startDownload's result.
     */
    public final boolean download(String source,
                                  boolean autoPlay) {
        return startDownload(source, false, autoPlay, null);
    }
}
