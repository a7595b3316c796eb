/*
 * Handles one load request at a time on the IntentService worker thread. The outcome starts as
 * ERROR and is raised to FILE_NOT_FOUND or LOADED only along the way. So a missing or empty
 * FILENAME extra, an unreadable file, bad JSON or an unknown state name all end in ERROR.
 * MERGE_AND_DELETE is never acted on here; it is only copied from the request into the reply.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map file of the app's files directory and registers the map with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app656479.extra.MERGE_AND_DELETE";
    private static final String ACTION_LOADED = "com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = ACTION_ERROR;
        // A null or empty name skips straight to the ERROR broadcast, which then carries that same
        // null or empty FILENAME.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = ACTION_FILE_NOT_FOUND;
            }
            else {
                try {
                    // registerCache is reached only when both the read and the parse succeed, so a
                    // bad file never replaces a registered map. IllegalArgumentException comes
                    // from CacheItem.State.valueOf when the file has an unknown state name.
                    AudioCacheService.registerCache(filename, AudioCacheMap.fromJson(readText(file)));
                    action = ACTION_LOADED;
                }
                catch (IOException | JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the whole file into a buffer sized from File.length(). It loops because one read may
     * return fewer bytes than asked, and stops when the buffer is full or the stream ends, so a
     * 0-byte file gives an empty string. AudioCacheUpdater uses it too.
     */
    static String readText(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
        }
        // Decoded as UTF-8, the charset that AudioCacheSaver.writeMap writes with.
        return new String(data, "UTF-8");
    }
}
