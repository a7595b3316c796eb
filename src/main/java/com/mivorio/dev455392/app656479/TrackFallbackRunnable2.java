/*
 * Replaces the progress dialog of the owning Audio182942 with its track info dialog, filled only
 * from the AudioItem's title and description, through the activity's static helpers.
 */
package com.mivorio.dev455392.app656479;

final class TrackFallbackRunnable2 implements Runnable {
    private final Audio182942 owner;
    private final AudioItem audioItem;

    TrackFallbackRunnable2(Audio182942 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio182942.DIALOG_SHOW_TRACK_INFO_PROGRESS);

        Audio182942.prepareTrackInfo(owner);
        Audio182942.showTrackInfoViews(owner);

        // All six fields are assigned before updateTrackInfoViews, and the four without item data
        // become empty strings so no earlier track's values remain.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        Audio182942.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio182942.DIALOG_SHOW_TRACK_INFO);
    }
}
