/*
 * Closes the track-info progress dialog on the owning Audio182942 and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev455392.app656479;

import android.widget.Toast;

final class TrackErrorRunnable2 implements Runnable {
    private final Audio182942 owner;

    TrackErrorRunnable2(Audio182942 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio182942.DIALOG_SHOW_TRACK_INFO_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
