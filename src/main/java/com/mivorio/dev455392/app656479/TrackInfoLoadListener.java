package com.mivorio.dev455392.app656479;

/**
 * Listener for response from the Track Info load
 *
 */
final class TrackInfoLoadListener implements MetadataFetchTask.TrackInfoCallback {
	final Audio590103 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio590103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(ListenerStats stats) {
		Audio590103.showTrackInfo(owner, item, stats);
	}
	
	/**
	 * Only error types ERROR_NO_STATS_PAGE and ERROR_NOT_STATS replace owner.lastBadStreamUrl;
	 * other errors leave the last stored url unchanged.
	 */
	@Override
	public final void onError(String url, int errorType) {
		if (errorType == MetadataFetchTask.ERROR_NO_STATS_PAGE || errorType == MetadataFetchTask.ERROR_NOT_STATS) {
			owner.lastBadStreamUrl = url;
		}
	}
}
