/*
 * Receives the tags read for one AudioItem and shows them in the owning Audio182942's track info
 * dialog, replacing the progress dialog, through the activity's static helpers.
 */
package com.mivorio.dev455392.app656479;

final class TrackInfoCallbackImpl2 implements TrackTagsCallback {
    private final Audio182942 owner;
    private final AudioItem audioItem;

    TrackInfoCallbackImpl2(Audio182942 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackTags trackTags) {
        owner.removeDialog(Audio182942.DIALOG_SHOW_TRACK_INFO_PROGRESS);

        Audio182942.prepareTrackInfo(owner);

        owner.trackInfoTitle = audioItem.title;

        // Null tags leave artist, album and year as empty strings, so no value from an earlier
        // track stays shown.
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

        // The views are refreshed from the fields first; only then is showingTrackInfo set and the
        // dialog opened.
        Audio182942.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio182942.showTrackInfoViews(owner);
        owner.showDialog(Audio182942.DIALOG_SHOW_TRACK_INFO);
    }
}
