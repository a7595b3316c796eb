package com.mivorio.dev455392.app656479;

/**
 * Gets the tags AssetInfoTask or RemoteMetadataTask read, on the main thread.
 */
interface TrackTagsCallback {
    /** @param tags null when the track could not be read */
    void onTrackInfo(TrackTags tags);
}
