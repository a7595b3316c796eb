/*
 * Holds the maximum texture width and height as plain static fields.
 */
package com.mivorio.dev455392.app656479;

/**
 * The largest bitmap the hardware canvas draws, as a MaxTextureSizeLinearLayout read it on its
 * first hardware-accelerated draw; 0 until then.
 */
final class TextureLimits {
    /**
     * Mutable and unguarded. A value of 0 means no measurement has been taken yet.
     */
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
