/*
 * Keeps one CacheItem per source url (state, progress, downloaded flag, file name) in an
 * access-ordered LinkedHashMap, so every get or put moves an entry to the end. Readers get
 * CacheItem.empty() for unknown keys, while setters create the record on demand through obtain. An
 * eviction deletes a file only for entries marked downloaded, and reports the result to
 * deleteListener when one is set. Mutations synchronize on the map instance, and mergeFrom never
 * holds two maps' locks at once.
 */
package com.mivorio.dev5592.app130677;

import android.os.Environment;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.CacheStatusSource.CacheStatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source url, least recently used first. Past its capacity the
 * oldest entry is dropped and its downloaded file deleted. Every state change goes to
 * statusListener. toJson/fromJson are the form in which AudioCacheSaver and AudioCacheLoader keep
 * a map in its file.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * Capacity 0, so any entry put into it is evicted straight away.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order (the third argument, true) makes get refresh an entry as well as put, so
        // eviction picks the entry least recently read or written.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion. For example, with capacity 3 and
                // a fourth key put, size 4 > 3, so the eldest entry goes.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only entries marked downloaded have a file to delete; the others are dropped
                // without touching the disk or the listener.
                if (item.pinned) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // Returning true removes the eldest entry whether or not the file delete
                // succeeded.
                return true;
            }
        };
    }

    /** The folder that holds the downloaded files. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as CacheItem.empty() and are not added, but a hit still moves the key
        // to the most recently used end.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold this map's lock. Creating a record here is an insertion, so it can evict
     * the least recently used one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheState state) {
        // The lock covers only the write, so the listener runs without holding the map.
        synchronized (this) {
            obtain(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheState state) {
        // Progress is stored before the state, so a status listener notified by setState already
        // sees the new progress.
        setProgress(key, progress);
        setState(key, state);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    public String getFileKey(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileKey(String key, String fileKey) {
        obtain(key).fileName = fileKey;
    }

    /** A file name made from the url: its hash, and the extension of its last path segment. */
    public String generateFileKey(String source) {
        String name = source;
        // The query string is cut off first, so a '.' or '/' inside it cannot be taken for the
        // extension.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }
        // The hash is of the full source, query included, so urls that differ only in their query
        // get different names.
        return Integer.toHexString(source.hashCode()) + extension;
    }

    /**
     * The downloaded file's path for a source url (its file key is made when none is set yet). An
     * untracked name without '/' is a file name in the cache folder: the screens pass
     * CacheItem.fileName.
     */
    public String getFilePath(String key) {
        String fileKey = getFileKey(key);
        if (fileKey == null || fileKey.isEmpty()) {
            // For example, a tracked url with no file key gets generateFileKey(url), while a bare
            // "abc.mp3" not in the map is used as it is.
            fileKey = contains(key) || key.contains("/") ? generateFileKey(key) : key;
        }
        return new File(getCachePath(), fileKey).getAbsolutePath();
    }

    /** Takes the other map's entries, except those this map already holds. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Takes a snapshot under the other map's lock and releases it before taking this one,
            // so two maps merging into each other cannot deadlock.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Inserts go through put, so merging in more entries than capacity evicts the
                    // oldest ones and may delete their files.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Entries are written in iteration order, least recently used first, so fromJson rebuilds the
     * same order.
     */
    public synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("source", entry.getKey())
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        return array;
    }

    /**
     * The map is built with no delete listener. Items are put in array order, so if the array
     * holds more entries than capacity, the first ones are evicted as they are read. A missing
     * field throws JSONException and fails the whole load.
     */
    public static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(object.getString("state"));
            item.fileName = object.getString("fileName");
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("source"), item);
        }
        return map;
    }
}
