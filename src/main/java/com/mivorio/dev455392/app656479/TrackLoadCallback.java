/*
 * Handles the result of a MetadataFetchTask for one AudioItem. On success it passes the listener
 * stats to the owning Audio182757's showTrackInfo, and on some errors it records the stream url.
 */
package com.mivorio.dev455392.app656479;

final class TrackLoadCallback implements MetadataFetchTask.TrackInfoCallback {
    private final Audio182757 owner;
    private final AudioItem audioItem;

    TrackLoadCallback(Audio182757 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final ListenerStats listenerStats) {
        owner.showTrackInfo(audioItem, listenerStats);
    }

    @Override
    public final void onError(String url, int retCode) {
        // Only codes -3 and -1 keep the stream url in lastBadStreamUrl. Other errors are ignored.
        if ((retCode == MetadataFetchTask.ERROR_NO_STATS_PAGE) || (retCode == MetadataFetchTask.ERROR_NOT_STATS)) {
            owner.lastBadStreamUrl = url;
        }
    }
}
