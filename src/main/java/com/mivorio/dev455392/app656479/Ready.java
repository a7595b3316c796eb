package com.mivorio.dev455392.app656479;

/**
 * Defines an interface of readiness for the implementers.
 */
public interface Ready {
    /**
     * @return true if the implementing object is ready.
     */
    boolean isReady();
}
