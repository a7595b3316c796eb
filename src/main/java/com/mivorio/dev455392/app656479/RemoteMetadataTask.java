/*
 * Fetches a remote track's metadata off the calling thread and passes the resulting TrackTags, or
 * null on failure, to the callback given at construction.
 */
package com.mivorio.dev455392.app656479;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL and hands them (or null) to its callback.
 */
final class RemoteMetadataTask extends CacheTrackInfoTask<String, TrackTags> {
    private final TrackTagsCallback callback;

    RemoteMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        // Only urls[0] is read. An empty headers map is passed because the URL is remote.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever is released even when reading fails.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTrackInfo(tags);
    }
}
