/*
 * Holds a track's artist, album and year, each read once from a MediaMetadataRetriever when the
 * object is made. The caller must set the retriever's data source before passing it in, and the
 * final fields never change after that.
 */
package com.mivorio.dev455392.app656479;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year tags; each is null when the track lacks it.
 */
final class TrackTags {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackTags(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
