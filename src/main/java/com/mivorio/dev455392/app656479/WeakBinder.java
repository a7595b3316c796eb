package com.mivorio.dev455392.app656479;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A Binder that holds a WeakReference to the underlying object, not the object itself.
 * The object can be obtained, if it is still in memory, through {@code reference.get()}.
 */
public final class WeakBinder<S> extends Binder {
    /**
     * get() returns null once the object has been collected; callers must check.
     */
    WeakReference<S> reference;

    public WeakBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
