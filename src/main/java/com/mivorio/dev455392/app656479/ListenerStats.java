/*
 * Immutable value for one stats reading. The shared EMPTY instance lets callers test for missing
 * stats with ==, since a real reading of all zeros is still a different object.
 */
package com.mivorio.dev455392.app656479;

/**
 * A live stream's stats as its server reports them. empty() stands for "no stats" and is
 * compared by reference.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
