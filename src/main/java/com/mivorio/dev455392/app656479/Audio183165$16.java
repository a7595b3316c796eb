package com.mivorio.dev455392.app656479;

final class Audio183165$16 implements MetadataFetchTask.TrackInfoCallback {

	final Audio183165 audio;

	final AudioItem item;

	Audio183165$16(Audio183165 audio2, AudioItem audioitem) {
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ListenerStats liststats) {
		Audio183165.access$3300(audio, item, liststats);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text s. All other codes are ignored.
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}
}
