package com.mivorio.dev455392.app656479;

import android.widget.Toast;

/**
 * Shows an error toast when the track info can't be retrieved
 *
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio590103 owner;
	
	TrackInfoErrorToast(Audio590103 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 first, then shows a long toast with owner as the Context.
		owner.removeDialog(3);
		Toast.makeText(owner,
                R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
