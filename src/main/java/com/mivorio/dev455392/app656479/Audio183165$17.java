package com.mivorio.dev455392.app656479;

final class Audio183165$17 implements TrackTagsCallback {

	final Audio183165 audio;

	final AudioItem item;

	Audio183165$17(Audio183165 audio2, AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void onTrackTagsLoaded(TrackTags tracktags) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio183165.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (tracktags != null) {
			audio.trackInfoArtist = tracktags.artist;
			audio.trackInfoAlbum = tracktags.album;
			audio.trackInfoYear = tracktags.year;
		} else {
			// With no tags the fields are blanked, so the dialog shows no values left from an
			// earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio183165.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio183165.access$5500(audio);
		audio.showDialog(2);
	}
}
