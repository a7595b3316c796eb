/*
 * Hands out a fresh int on every call, for use as a PendingIntent request code.
 */
package com.mivorio.dev455392.app656479;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras count as the
 * same one, so each gets its own code.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A code no earlier call in this process has returned. */
    public static int next() {
        // The first call in a process returns 1001. Being atomic, concurrent callers never get the
        // same code.
        return lastCode.incrementAndGet();
    }
}
