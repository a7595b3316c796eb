/*
 * Persists a registered cache map from the IntentService worker thread. It looks up the map by the
 * FILENAME extra, serializes it with toJson, and writes it to the file of the same name in the
 * app's files directory. The notification goes up in onCreate, before any intent is handled, and
 * is removed in onDestroy once the queue is done. A name with no registered map produces ERROR
 * without touching the disk.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file of the app's files
 * directory, then broadcasts SAVED or ERROR with the file name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.extra.FILENAME";
    private static final String ACTION_SAVED = "com.mivorio.dev455392.app656479.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev455392.app656479.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no map is registered under the name, the result is ERROR and no file is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = ACTION_ERROR;
        if (map != null) {
            try {
                writeMap(getFileStreamPath(filename), map);
                action = ACTION_SAVED;
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes a new file next to the old one and renames it over the old one.
     */
    static void writeMap(File file, AudioCacheMap map) throws IOException, JSONException {
        // Example: files/shared.json is written as files/shared.json.new and then renamed onto
        // files/shared.json, so a failure while writing leaves the old file as it was.
        File newFile = new File(file.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            // toJson takes the map's lock, so the JSON is one consistent snapshot of the items.
            out.write(map.toJson().getBytes("UTF-8"));
        }
        // If the rename fails, the new file is removed and the old one keeps its previous
        // contents.
        if (!newFile.renameTo(file)) {
            newFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Services started with startForegroundService must enter the foreground at once.
     */
    static void startForeground(android.app.Service service) {
        // AudioCacheUpdater calls this too, with the same notification id and the audio_cache
        // channel.
        service.startForeground(R.id.audio_cache_save_notification,
            new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }
}
