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
	 * Unlike TrackTagsListener, prepareTrackInfoDialog runs here before the fields are set. All
	 * tag fields are blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.populateTrackInfoFieldsTitle();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoTextViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
