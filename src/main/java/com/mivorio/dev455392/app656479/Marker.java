package com.mivorio.dev455392.app656479;

/**
 * Marker interface extending Lifecycle.
 */
public interface Marker extends Lifecycle {
}
