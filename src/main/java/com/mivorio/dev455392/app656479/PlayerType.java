/*
 * Two choices that PodcastPreferences.getPlayerType reads back by name with valueOf.
 */
package com.mivorio.dev455392.app656479;

/**
 * How the podcast screen plays an episode that is not cached yet: STREAM plays it from its URL,
 * DOWNLOAD downloads it into the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
