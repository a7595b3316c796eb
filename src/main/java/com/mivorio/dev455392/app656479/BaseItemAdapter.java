/*
 * Declares the hooks an adapter implements: whether it is on at all, whether it applies to a given
 * activity and view, whether it handles a view type in a parent, and its priority.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** An adapter that adds header or footer views to a list when it is enabled for them. */
public abstract class BaseItemAdapter {

    protected abstract boolean isEnabled();

    protected abstract boolean isEnabledFor(Activity participant, View participantView);

    public abstract boolean shouldHandle(Activity participant, ViewGroup parent, int viewType);

    /** Adapters with a higher priority are asked first. */
    protected abstract int getPriority();
}
