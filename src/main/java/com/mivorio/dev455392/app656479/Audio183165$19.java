package com.mivorio.dev455392.app656479;

import android.widget.Toast;

final class Audio183165$19 implements Runnable {

	final Audio183165 audio;

	Audio183165$19(Audio183165 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
