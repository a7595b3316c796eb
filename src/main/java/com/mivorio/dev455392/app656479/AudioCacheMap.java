/*
 * Holds the CacheItem records of one cache file by URL and turns them to and from the JSON that
 * the loader, saver and updater use. Getters never create entries; for unknown keys they return
 * defaults (an empty item, NONE, -1 or ""). Every setter goes through entry(), which creates the
 * item on first use. A file name is derived once per key by fileNameFor and then stored, so later
 * path lookups reuse it.
 */
package com.mivorio.dev455392.app656479;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the track's URL). Screens read and write it from worker
 * threads, so every access is synchronized. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * A shared instance with no entries and no delete listener; reads of it get the getters'
     * defaults.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Neither listener field is guarded by the map's lock.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * LinkedHashMap keeps keys in insertion order, which toJson follows when writing the file.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        // The capacity is only an initial size hint; fromJson passes at least the service's
        // default cache size.
        this.items = new LinkedHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() rather than null, and nothing is added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    /**
     * Creates the item if it is missing. Setting the state an item already has sends no
     * notification, so DOWNLOADED over DOWNLOADED is silent. A first set on a new item notifies
     * unless the state equals the one a new CacheItem starts with.
     */
    public void setState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        // Read into a local so that a concurrent change of the field between the null check and
        // the call cannot lead to a call on null.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 for a key without an item, which is the no-progress value that AudioCacheApi
        // describes.
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * These are two separate locked steps, so another thread may see the new progress before the
     * new state; only the state change notifies.
     */
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item's downloaded file is kept; whether the file still exists is up to the
     * caller.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // All three must hold: an entry, the kept flag and a file name.
        return (item != null) && item.kept && (item.fileName != null);
    }

    public String getCacheDirectory() {
        // The folder is fixed on external storage and is the same for every map instance.
        return new File(Environment.getExternalStorageDirectory(), "Mivorio/audio_cache").getAbsolutePath();
    }

    /**
     * Takes a key or an item's file name: a key with an entry gives the path of its file, anything
     * else is taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = keyOrFileName;
        if (item != null) {
            name = (item.fileName != null) ? item.fileName : fileNameFor(keyOrFileName);
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized String getTempFilePath(String key) {
        CacheItem item = items.get(key);
        // Returns an empty string rather than null when no temporary path was set.
        return (item != null && item.tempFilePath != null) ? item.tempFilePath : "";
    }

    public synchronized void setTempFilePath(String key, String path) {
        entry(key).tempFilePath = path;
    }

    /**
     * Gives the item its file name in the cache directory, if it has none yet, and returns the path
     * of the temporary file a download of it goes to.
     */
    public synchronized String allocateTempFile(String key) {
        // Creates the entry if needed and fixes the file name on first use, so later calls,
        // setKept and getFilePath all agree on one name.
        CacheItem item = entry(key);
        if (item.fileName == null) {
            item.fileName = fileNameFor(key);
        }
        // Example: the file name <hash>_a.mp3 gives <cache dir>/<hash>_a.mp3.part. The .part path
        // is returned but not stored in tempFilePath.
        return new File(getCacheDirectory(), item.fileName + ".part").getAbsolutePath();
    }

    /**
     * A kept item always has a file name.
     */
    public synchronized void setKept(String key, boolean kept) {
        CacheItem item = entry(key);
        item.kept = kept;
        // Clearing kept leaves the file name in place.
        if (kept && item.fileName == null) {
            item.fileName = fileNameFor(key);
        }
    }

    /**
     * Items of the other map replace those under the same keys here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first and then added under this one, so the
        // two locks are never held together. The CacheItem objects themselves are not copied and
        // end up shared by both maps. No listener is told of a merge.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * The last part of the key's path, prefixed with the key's hash so that equal names from
     * different places do not meet.
     */
    static String fileNameFor(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Every character outside letters, digits, dot, underscore and hyphen, non-ASCII ones
        // included, becomes an underscore.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    /**
     * Called only with the lock held. Apart from fromJson, this is the only place this class makes
     * new items.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // tempFilePath is never written, so it does not survive a save and reload; fileName is
        // written only when it is set.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("state", item.state.name());
            o.put("kept", item.kept);
            o.put("progress", item.progress);
            if (item.fileName != null) {
                o.put("fileName", item.fileName);
            }
            json.put(e.getKey(), o);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The capacity is the larger of the entry count and the service's default size. The map
        // has no delete listener.
        AudioCacheMap map = new AudioCacheMap(Math.max(json.length(), AudioCacheService.getDefaultCacheSize()), null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException, and a missing state, kept or
            // progress field throws JSONException; either one aborts the whole load.
            item.state = CacheItem.State.valueOf(o.getString("state"));
            item.kept = o.getBoolean("kept");
            item.progress = o.getInt("progress");
            // A missing fileName comes back as null, matching toJson, which leaves it out in that
            // case.
            item.fileName = o.optString("fileName", null);
            map.items.put(key, item);
        }
        return map;
    }
}
