/*
 * Handles each request on the IntentService worker thread. The map to change is the one
 * AudioCacheService has registered under the file name; failing that, one read from the file;
 * failing that, a new empty one. Only a registered map stays registered, and a map built here is
 * saved and then dropped. Any caught exception, including one from the save, leaves result as the
 * ERROR intent, so PATH and the AUTOPLAY extras go out only with SAVED.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes a kept,
 * DOWNLOADED item with the file at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the file's contents), and the map is saved to its file. Broadcasts SAVED (with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT) or ERROR (with KEY). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app656479.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev455392.app656479.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev455392.app656479.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev455392.app656479.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT";
    private static final String ACTION_SAVED = "com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(ACTION_ERROR);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When the map is registered, the change lands in it directly, and its status
            // listener, if one is set, is told of the new state.
            if (map == null) {
                map = file.exists()
                    ? AudioCacheMap.fromJson(AudioCacheLoader.readText(file))
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setKept runs first so that the item exists and has a derived name. The next line
            // then replaces that name with the name of the file actually downloaded. Example: PATH
            // .../audio_cache/<hash>_a.mp3 stores <hash>_a.mp3, which getFilePath later resolves
            // inside the cache directory.
            map.setKept(key, true);
            map.getCacheItem(key).fileName = new File(path).getName();
            // DOWNLOADED is set last, so a listener that reacts to it finds the item already kept
            // and named.
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeMap(file, map);

            result = new Intent(ACTION_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay intent is passed through unchanged, and only when the request carries
            // one.
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added to both the SAVED and the ERROR reply.
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
