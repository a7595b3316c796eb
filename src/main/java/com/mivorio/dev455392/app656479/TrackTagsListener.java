/*
 * Fills the owner's track info fields from the loaded tags and the item, refreshes the views, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev455392.app656479;

/**
 * Listener for loaded track tags
 *
 */
final class TrackTagsListener implements TrackTagsCallback {
	final Audio590103 owner;
	final AudioItem item;
	
	TrackTagsListener(Audio590103 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackTags tags) {
		owner.removeDialog(3);
		Audio590103.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		
		// Null tags leave artist, album and year blank instead of null.
		if (tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio590103.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		// Unlike TrackInfoFallback, this runs after the fields are filled and updated.
		Audio590103.showTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
