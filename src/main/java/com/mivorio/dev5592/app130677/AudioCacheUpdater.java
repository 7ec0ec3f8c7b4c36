/*
 * Takes a cache file name, a key and a path. It prefers the registered map, so in-memory state is
 * not overwritten by an older file; failing that, it loads the file, or starts an empty map of the
 * default size. It records the path's last segment as the key's file name, marks the key
 * downloaded and DOWNLOADED, and writes the whole map back to the file. It runs in the foreground
 * under the same notification id as the saver.
 */
package com.mivorio.dev5592.app130677;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file) and saves that map, for downloads that finish after
 * their list's cache was closed. Broadcasts SAVED (with KEY, PATH and the request's extras) or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev5592.app130677.extra.";
    private static final String BROADCAST = "com.mivorio.dev5592.app130677.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(cacheFileName);
            File file = getFileStreamPath(cacheFileName);
            if (map == null) {
                // A map built here is not registered, so the update reaches only the file.
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the name part of PATH is stored; getFilePath later rebuilds the full path
            // inside the cache folder.
            map.setFileKey(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setState also reaches statusListener when the registered map has one set.
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(file, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        // All the request's extras are copied first, then KEY and PATH are put again, so the reply
        // carries whatever else the caller sent.
        reply.putExtras(intent);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
