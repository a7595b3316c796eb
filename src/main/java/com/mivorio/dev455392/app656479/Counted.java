package com.mivorio.dev455392.app656479;

/**
 * Something that reports a count.
 */
public interface Counted<T> {
    /**
     * Returns the current count of whatever the implementer tracks.
     */
    public int count();
}
