package com.mivorio.dev455392.app656479;

final class Audio183165$18 implements Runnable {

	final Audio183165 audio;

	final AudioItem item;

	Audio183165$18(Audio183165 audio2, AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio183165.access$5300(audio);
		Audio183165.access$5500(audio);
		audio.trackInfoTitle = item.title;
		// No tags are available on this path, so every tag field is reset to empty before dialog 2
		// is shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio183165.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
