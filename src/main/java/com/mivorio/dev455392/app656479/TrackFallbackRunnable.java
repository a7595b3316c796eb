/*
 * Replaces the progress dialog of the owning Audio182757 with its track info dialog, filled only
 * from the AudioItem's title and description.
 */
package com.mivorio.dev455392.app656479;

final class TrackFallbackRunnable implements Runnable {
    private final Audio182757 owner;
    private final AudioItem audioItem;

    TrackFallbackRunnable(Audio182757 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio182757.DIALOG_GETTING_TRACK_INFO);

        owner.prepareTrackInfo();
        owner.showTrackInfoViews();

        // Artist, album, year and shoutcast are set to empty strings before updateTrackInfoViews,
        // so the views don't keep another track's values.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio182757.DIALOG_TRACK_INFO);
    }
}
