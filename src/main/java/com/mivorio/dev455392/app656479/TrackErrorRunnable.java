/*
 * Closes the getting-track-info progress dialog on the owning Audio182757 and shows a long toast
 * saying track info could not be obtained.
 */
package com.mivorio.dev455392.app656479;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    private final Audio182757 owner;

    TrackErrorRunnable(Audio182757 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio182757.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
