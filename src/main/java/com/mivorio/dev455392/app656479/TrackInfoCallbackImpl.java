/*
 * Receives the tags read for one AudioItem and shows them in the owning Audio182757's track info
 * dialog, replacing the progress dialog. Title and description come from the item itself.
 */
package com.mivorio.dev455392.app656479;

final class TrackInfoCallbackImpl implements TrackTagsCallback {
    private final Audio182757 owner;
    private final AudioItem audioItem;

    TrackInfoCallbackImpl(Audio182757 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackTags trackTags) {
        owner.removeDialog(Audio182757.DIALOG_GETTING_TRACK_INFO);

        owner.prepareTrackInfo();

        owner.trackInfoTitle = audioItem.title;

        // Null tags leave artist, album and year as empty strings rather than the previous track's
        // values.
        if (trackTags != null) {
            owner.trackInfoArtist = trackTags.artist;
            owner.trackInfoAlbum = trackTags.album;
            owner.trackInfoYear = trackTags.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = audioItem.description;

        // The views are updated from these fields before showingTrackInfo is set and the dialog
        // opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showTrackInfoViews();
        owner.showDialog(Audio182757.DIALOG_TRACK_INFO);
    }
}
