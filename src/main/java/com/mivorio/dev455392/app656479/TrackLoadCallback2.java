/*
 * Handles the result of a MetadataFetchTask for one AudioItem. On success it passes the listener
 * stats to Audio182942's static showTrackInfo for the owner, and on some errors it records the
 * stream url.
 */
package com.mivorio.dev455392.app656479;

final class TrackLoadCallback2 implements MetadataFetchTask.TrackInfoCallback {
    private final Audio182942 owner;
    private final AudioItem audioItem;

    TrackLoadCallback2(Audio182942 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final ListenerStats listenerStats) {
        Audio182942.showTrackInfo(owner, audioItem, listenerStats);
    }

    @Override
    public final void onError(String url, int retCode) {
        // Only codes -3 and -1 store the stream url in lastBadStreamUrl. Any other error is dropped.
        if ((retCode == MetadataFetchTask.ERROR_NO_STATS_PAGE) || (retCode == MetadataFetchTask.ERROR_NOT_STATS)) {
            owner.lastBadStreamUrl = url;
        }
    }
}
