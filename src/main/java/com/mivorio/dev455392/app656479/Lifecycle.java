package com.mivorio.dev455392.app656479;

/** Something that has a lifecycle; Marker extends it. */
public interface Lifecycle {
}
