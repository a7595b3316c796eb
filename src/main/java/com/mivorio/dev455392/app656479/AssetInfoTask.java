/*
 * Reads the metadata tags of one asset descriptor with MediaMetadataRetriever in doInBackground,
 * then passes the TrackTags built from them, or null when the retriever rejects the source, to the
 * callback in onPostExecute.
 */
package com.mivorio.dev455392.app656479;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and hands them (or null) to its callback.
 */
final class AssetInfoTask extends CacheTrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsCallback callback;

    AssetInfoTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file that the
            // descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed on the success path and on the failure
            // path alike.
            try {
                retriever.release();
                file.close();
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
