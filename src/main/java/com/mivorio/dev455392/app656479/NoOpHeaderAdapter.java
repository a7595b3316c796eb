/*
 * BaseItemAdapter that reports itself disabled both in general and for any activity and view. It
 * declines every view type in shouldHandle and gives priority 0.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpHeaderAdapter extends BaseItemAdapter {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean isEnabledFor(Activity participant, View participantView) {
        return false;
    }

    @Override
    public final boolean shouldHandle(Activity participant, ViewGroup parent, int viewType) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
