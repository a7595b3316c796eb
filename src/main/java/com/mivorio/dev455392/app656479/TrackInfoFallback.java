package com.mivorio.dev455392.app656479;

/**
 * Shows the track info dialog without tag information
 *
 */
final class TrackInfoFallback implements Runnable {
	final Audio590103 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio590103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Unlike TrackTagsListener, showTrackInfoViews runs here before the fields are set. All
	 * tag fields are blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio590103.prepareTrackInfo(owner);
		Audio590103.showTrackInfoViews(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio590103.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
