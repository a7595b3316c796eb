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
	 * Only error types -3 and -1 replace owner.lastBadHtml; other errors leave the last stored
	 * response unchanged.
	 */
	@Override
	public final void onError(String html, int errorType) {
		// Remember the response only for these error types
		if (errorType == -3 || errorType == -1) {
			owner.lastBadHtml = html;
		}
	}
}
